package watch.scene.builder;

import android.graphics.Paint;

/**
 * How a shape is painted: its colour, fill or stroke, and stroke width.
 */
public class Property {
  public int color;
  public Paint.Style style;
  /**
   * Used only when style is STROKE or FILL_AND_STROKE.
   */
  public float strokeWidth;

  public Property(int color, Paint.Style style, float strokeWidth) {
    this.color = color;
    this.style = style;
    this.strokeWidth = strokeWidth;
  }
}
