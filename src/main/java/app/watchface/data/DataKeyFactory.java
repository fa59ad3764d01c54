package app.watchface.data;

public class DataKeyFactory {
  // A DataKey is requested by its name.
  public static DataRequest forKey(DataKey key) {
    // Enum names hold no dot, so the request is its own prefix and goes to the store.
    return new DataRequest(key.name());
  }
}
