package app.watchface.data;

/**
 * Told the current value of a listened key when it changes or is sent again.
 */
@FunctionalInterface
public interface DataCallback {
  /**
   * request is built anew from the key on each send.
   */
  void onEvent(DataRequest request, DataValue value);
}
