package app.watchface;

/**
 * Told by the viewer when the watch face needs to be drawn again.
 */
public interface ViewerListener {
  /**
   * May come many times per frame; the example host only counts the calls.
   */
  void invalidate();
}
