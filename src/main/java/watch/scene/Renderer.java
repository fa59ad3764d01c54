package watch.scene;

import android.graphics.Canvas;

/**
 * Owns the root layer sized to the drawing surface.
 */
public class Renderer {
  public final Layer layer;

  public static boolean drawNode(Canvas target, SceneElement element) {
    // Only nodes are drawn; other elements count as drawn successfully.
    return (element.isNode() ? ((Node)element).render(target)  : true);
  }

  public Layer getLayer() {
    return layer;
  }

  public Renderer(int width, int height) {
    layer = new Layer();
    this.layer.setBounds(0, 0, width, height);
  }
}
