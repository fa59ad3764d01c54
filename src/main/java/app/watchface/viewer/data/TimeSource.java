package app.watchface.viewer.data;

/**
 * A data source that is also told the viewer's time on every update.
 */
public interface TimeSource extends DataSource {
  /**
   * millis are epoch milliseconds; the example host passes the wall clock.
   */
  void setTime(long millis, boolean ambient);
}
