/*
 * Holds a watch face's pixel width and height, whether its screen is rectangular, and the clip
 * shape, all in final fields set once by the constructor.
 */
package app.watchface.viewer.document;

/**
 * A watch face's size and screen shape.
 */
public class WatchfaceDocument {
  public enum ClipShape {
    CIRCLE,
    ROUNDED_RECTANGLE
  }

  public final int width;
  public final int height;
  public final boolean rectangular;
  public final ClipShape shape;

  public WatchfaceDocument(int width, int height, boolean rectangular, ClipShape shape) {
    this.width = width;
    this.height = height;
    this.rectangular = rectangular;
    this.shape = shape;
  }
}
