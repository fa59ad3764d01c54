package watch.scene;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * A node that holds others; its own transform (the scale to the canvas) applies to everything
 * below it.
 */
public class Layer extends Node implements Parent {
  public final Matrix transform = new Matrix();

  public Layer() {
    // A layer has no template of its own; ElementRenderer sets one after building it.
    super(null);
  }

  @Override
  public Matrix parentMatrix() {
    // A copy, because the parent matrix is the template's own matrix and must not change.
    Matrix above = new Matrix(super.parentMatrix());
    above.preConcat(transform);
    return above;
  }

  @Override
  public boolean onDraw(Canvas canvas) {
    // Draws nothing itself; true lets its children draw.
    return true;
  }

  @Override
  public void markDirty(NotifyingNode requestSource) {
    // A child's change only asks for a redraw and leaves the layer clean.
    invalidate(false);
  }
}
