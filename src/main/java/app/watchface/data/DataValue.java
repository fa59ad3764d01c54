package app.watchface.data;

/**
 * One value sent to data listeners; readers take it as text or as a boolean.
 */
public class DataValue {
  public final Object value;

  /**
   * Numbers and booleans are kept boxed, e.g. an int as Integer.
   */
  public DataValue(int value) {
    this.value = value;
  }

  public DataValue(long value) {
    this.value = value;
  }

  public DataValue(float value) {
    this.value = value;
  }

  public DataValue(boolean value) {
    this.value = value;
  }

  public DataValue(String value) {
    this.value = value;
  }

  /**
   * A null text value reads as "null".
   */
  public String getString() {
    return String.valueOf(value);
  }

  // A text value is read as Boolean.parseBoolean does, so only "true" (any case) is true.
  public boolean asBoolean() {
    if (value instanceof Boolean) return (Boolean) value;
    return Boolean.parseBoolean(getString());
  }
}
