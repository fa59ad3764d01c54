package watch.scene.part;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * One shape to draw: a rectangle or an oval in a rect, with its paint.
 */
public class CanvasPart {
  public enum Shape {
    RECT,
    OVAL
  }

  public final Shape shape;
  public final RectF rect;
  public final Paint paint;

  public CanvasPart(Shape shape, RectF rect, Paint paint) {
    this.shape = shape;
    // rect and paint are not copied, so a caller's later changes show in draws.
    this.rect = rect;
    this.paint = paint;
  }

  public void draw(Canvas canvas) {
    // Any shape but OVAL is drawn as a rectangle.
    if (shape == Shape.OVAL) {
      canvas.drawOval(rect, paint);
    } else {
      canvas.drawRect(rect, paint);
    }
  }
}
