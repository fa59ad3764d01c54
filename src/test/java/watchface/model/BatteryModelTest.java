/*
 * Tests the battery model behind the viewer's data manager. Battery state is supplied by sticky
 * ACTION_BATTERY_CHANGED broadcasts, and listeners attached per DataKey record what they hear.
 * Values reach listeners only when updateTime is called, which the tests call flush. Other tests
 * count registrations of the model's receiver across resume, pause and destroy, and check that
 * low/okay flips are reported once. The last test checks which values setValue may override.
 */
package watchface.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.icu.util.Calendar;
import android.os.BatteryManager;

import app.watchface.WatchfaceViewer;
import app.watchface.data.DataKey;
import app.watchface.data.DataKeyFactory;
import app.watchface.data.DataRequest;
import app.watchface.data.DataValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BatteryModelTest {
  private Application context;
  private WatchfaceViewer viewer;
  /**
   * heard keeps the latest value per key; events keeps every delivery in order, so repeats can be
   * detected.
   */
  private final Map<String, String> heard = new HashMap<>();
  private final List<String> events = new ArrayList<>();

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    viewer = new WatchfaceViewer(context, () -> {}, null, null, null, false, null);
  }

  private void listen(DataKey... keys) {
    for (DataKey key : keys) {
      DataRequest request = DataKeyFactory.forKey(key);
      // The provider is looked up from the request itself, and the listener records both the key
      // and its string value.
      viewer.dataManager.getProvider(request).addListener(request, (r, v) -> {
        heard.put(r.key, v.getString());
        events.add(r.key + "=" + v.getString());
      });
    }
  }

  /**
   * A sticky broadcast stays available to receivers registered later; idling the main looper
   * delivers it to any already registered.
   */
  private void sticky(int level, int scale, int status, int temperature) {
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, scale)
        .putExtra(BatteryManager.EXTRA_STATUS, status)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature));
    ShadowLooper.idleMainLooper();
  }

  private void broadcast(String action) {
    context.sendBroadcast(new Intent(action));
    ShadowLooper.idleMainLooper();
  }

  /**
   * Listeners hear new values only when this runs, as the empty map before the first flush shows.
   */
  private void flush() {
    viewer.updateTime(Calendar.getInstance());
  }

  /**
   * Counts how often the model's own receiver is registered for ACTION_BATTERY_LOW, so 0 means
   * unregistered and 1 registered once.
   */
  private int batteryReceivers() {
    BatteryModel battery = viewer.dataManager.store.battery;
    int count = 0;
    for (Object r : shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_LOW))) {
      if (r == battery.receiver) count++;
    }
    return count;
  }

  @Test
  public void batteryBroadcastsReachListenersOnFlush() {
    // 45 of a scale of 50 is 90 percent; 253 is the temperature extra, read as 25.3 degrees below.
    sticky(45, 50, BatteryManager.BATTERY_STATUS_CHARGING, 253);
    listen(DataKey.BATTERY_PERCENT, DataKey.BATTERY_LEVEL, DataKey.BATTERY_CHARGING_STATUS);
    assertTrue(heard.isEmpty());
    flush();
    assertEquals("90", heard.get("BATTERY_PERCENT"));
    assertEquals("45", heard.get("BATTERY_LEVEL"));
    assertEquals("true", heard.get("BATTERY_CHARGING_STATUS"));

    sticky(20, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, 253);
    flush();
    assertEquals("40", heard.get("BATTERY_PERCENT"));
    assertEquals("20", heard.get("BATTERY_LEVEL"));
    assertEquals("false", heard.get("BATTERY_CHARGING_STATUS"));

    // A full battery reports charging as "true", and 50 of 50 gives 100.
    sticky(50, 50, BatteryManager.BATTERY_STATUS_FULL, 253);
    flush();
    assertEquals("100", heard.get("BATTERY_PERCENT"));
    assertEquals("true", heard.get("BATTERY_CHARGING_STATUS"));
  }

  @Test
  public void receiverFollowsPauseResumeAndDestroy() {
    viewer.resume();
    // Resuming with no listeners does not register the receiver; it is registered only after
    // listeners exist.
    assertEquals(0, batteryReceivers());
    sticky(45, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, 253);
    listen(DataKey.BATTERY_IS_LOW, DataKey.BATTERY_LEVEL);
    viewer.resume();
    assertEquals(1, batteryReceivers());

    viewer.pause();
    assertEquals(0, batteryReceivers());
    // This low broadcast is sent while paused, so it is missed: the flush after resume reports no
    // low state.
    broadcast(Intent.ACTION_BATTERY_LOW);
    viewer.resume();
    assertEquals(1, batteryReceivers());
    flush();
    assertFalse(heard.containsKey("BATTERY_IS_LOW"));
    broadcast(Intent.ACTION_BATTERY_LOW);
    flush();
    assertEquals("true", heard.get("BATTERY_IS_LOW"));

    viewer.destroy();
    assertEquals(0, batteryReceivers());
  }

  @Test
  public void percentOfScaleZeroAndTemperatureConversion() {
    // A scale of 0 yields a percent of "0" instead of a division by zero.
    sticky(45, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 253);
    listen(DataKey.BATTERY_PERCENT, DataKey.BATTERY_TEMPERATURE_CELSIUS,
        DataKey.BATTERY_TEMPERATURE_FAHRENHEIT);
    flush();
    assertEquals("0", heard.get("BATTERY_PERCENT"));
    assertEquals(25.3f, Float.parseFloat(heard.get("BATTERY_TEMPERATURE_CELSIUS")), 0.001f);
    // 25.3 × 9 / 5 + 32 = 45.54 + 32 = 77.54.
    assertEquals(77.54f, Float.parseFloat(heard.get("BATTERY_TEMPERATURE_FAHRENHEIT")), 0.001f);
  }

  @Test
  public void lowIsReportedOncePerFlip() {
    sticky(45, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, 253);
    listen(DataKey.BATTERY_IS_LOW);
    // Two lows then two okays, each flushed, produce just two events: a repeated state is not
    // reported again.
    for (String action : new String[] {Intent.ACTION_BATTERY_LOW, Intent.ACTION_BATTERY_LOW,
        Intent.ACTION_BATTERY_OKAY, Intent.ACTION_BATTERY_OKAY}) {
      broadcast(action);
      flush();
    }
    assertEquals(List.of("BATTERY_IS_LOW=true", "BATTERY_IS_LOW=false"), events);
  }

  @Test
  public void setPercentTruncatesToLevelAndKeepsTheOtherValues() {
    sticky(80, 100, BatteryManager.BATTERY_STATUS_CHARGING, 253);
    listen(DataKey.BATTERY_LEVEL, DataKey.BATTERY_PERCENT, DataKey.BATTERY_CHARGING_STATUS,
        DataKey.BATTERY_TEMPERATURE_CELSIUS);
    flush();
    BatteryModel battery = viewer.dataManager.store.battery;
    // With a scale of 100, "55.9" truncates to 55 for both level and percent, while charging and
    // temperature keep their broadcast values.
    battery.setValue(DataKey.BATTERY_PERCENT, new DataValue("55.9"));
    flush();
    assertEquals("55", heard.get("BATTERY_LEVEL"));
    assertEquals("55", heard.get("BATTERY_PERCENT"));
    assertEquals("true", heard.get("BATTERY_CHARGING_STATUS"));
    assertEquals(25.3f, Float.parseFloat(heard.get("BATTERY_TEMPERATURE_CELSIUS")), 0.001f);

    // a temperature comes from the battery alone: setting one changes nothing
    events.clear();
    // Setting a temperature is ignored entirely, so no listener hears anything at the next flush.
    battery.setValue(DataKey.BATTERY_TEMPERATURE_CELSIUS, new DataValue("30"));
    flush();
    assertEquals(List.of(), events);
  }
}
