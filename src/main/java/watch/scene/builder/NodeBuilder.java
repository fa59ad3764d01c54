package watch.scene.builder;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import watch.scene.NotifyingNode;
import watch.scene.SceneElement;
import watch.scene.part.CanvasPart;

/**
 * A shape element of a group: builds the part that the group draws.
 */
public class NodeBuilder extends NotifyingNode {
  public final CanvasPart.Shape shape;
  public Property property;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public NodeBuilder(SceneElement template, CanvasPart.Shape shape, Property property) {
    super(template);
    this.shape = shape;
    this.property = property;
  }

  // Takes the given property, when there is one, and paints with it at the given alpha.
  public void applyProperty(Property target, int alpha) {
    // A null target keeps the current property.
    if (target != null) property = target;
    // setColor sets alpha too, so alpha must be set after it.
    paint.setColor(property.color);
    // Integer maths truncates: colour alpha 128 at alpha 128 gives 64.
    paint.setAlpha(Color.alpha(property.color) * alpha / 255);
    paint.setStyle(property.style);
    paint.setStrokeWidth(property.strokeWidth);
  }

  public CanvasPart build(RectF rect) {
    // A copy of the paint, so later applyProperty calls do not change parts already built.
    return new CanvasPart(shape, rect, new Paint(paint));
  }
}
