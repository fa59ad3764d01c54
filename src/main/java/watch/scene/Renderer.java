/*
 * Owns one Layer sized at construction and exposes it; drawNode renders an element only when it is
 * a Node and otherwise returns true without drawing.
 */
package watch.scene;

import android.graphics.Canvas;
import android.graphics.Matrix;

public class Renderer {
  public final Layer layer;

  public static boolean drawNode(Canvas target, SceneElement element) {
    return (element.isNode() ? ((Node)element).render(target)  : true);
  }

  public Layer getLayer() {
    return layer;
  }

  // The layer's own transform, applied to every node under it.
  public Matrix getTransform() {
    return layer.transform;
  }

  public Renderer(int width, int height) {
    layer = new Layer();
    this.layer.setBounds(0, 0, width, height);
  }
}
