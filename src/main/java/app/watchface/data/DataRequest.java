package app.watchface.data;

/**
 * A key asked of the data layer. The text before the first dot names the provider that answers
 * it: "SETTINGS.IS_DEVICE_LOCKED" goes to "SETTINGS"; a DataKey's name has no dot and is its own
 * prefix.
 */
public class DataRequest {
  public final String key;
  public final String prefix;

  public DataRequest(String key) {
    this.key = key;
    int dot = key.indexOf('.');
    // "A.B.C" gets prefix "A"; "BATTERY_PERCENT" is its own prefix.
    this.prefix = dot < 0 ? key : key.substring(0, dot);
  }

  public boolean matches(DataKey k) {
    return key.equals(k.name());
  }
}
