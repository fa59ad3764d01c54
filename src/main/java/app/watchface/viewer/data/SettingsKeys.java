package app.watchface.viewer.data;

import app.watchface.data.DataRequest;
import app.watchface.data.DataValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings the host fills in: boolean keys under "SETTINGS", and values the health model reads.
 */
public class SettingsKeys implements DataSource {
  public enum SettingKey {
    IS_DEVICE_LOCKED("SETTINGS.IS_DEVICE_LOCKED"),
    HIDE_INFORMATION("SETTINGS.HIDE_INFORMATION");

    public final String key;

    SettingKey(String key) {
      this.key = key;
    }
  }

  public int stepGoal = 10000;
  // ms between automatic heart rate measurements, -1 = never
  public long heartRateInterval = 600000;

  public final Map<String, Boolean> values = new HashMap<>();
  public DataProvider provider;

  // Only a real change is told to the provider; an unset key counts as false.
  public void set(SettingKey key, boolean value) {
    // put returns the previous value; null, for an unset key, counts as false.
    boolean old = Boolean.TRUE.equals(values.put(key.key, value));
    if (provider != null && old != value) {
      provider.notifyChanged(key.key);
    }
  }

  @Override
  public String getName() {
    return "SETTINGS";
  }

  @Override
  public DataValue get(DataRequest request) {
    // Keys never set read false.
    return new DataValue(Boolean.TRUE.equals(values.get(request.key)));
  }

  @Override
  public void setProvider(DataProvider provider) {
    this.provider = provider;
  }
}
