/*
 * Drives the viewer's updateTime path and checks what reaches data listeners: moon phase values,
 * the time source, the timezone, pausing, destroying and dummy values. viewer() builds a viewer
 * with a stub TimeSource that records the last time it is given, and subscribes to the given keys.
 * Each notification is appended to heard, and the latest value for each key is kept in last. Times
 * are built in UTC so the results do not depend on the default zone, which one test changes and
 * restoreZone puts back after each test.
 */
package app.watchface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;

import app.watchface.data.*;
import app.watchface.resource.ResourceCache;
import app.watchface.viewer.data.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateTimeTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Captured when the test object is built, so restoreZone can put both the java.util and ICU
   * defaults back to it.
   */
  private final java.util.TimeZone zone = java.util.TimeZone.getDefault();
  private final List<String> heard = new ArrayList<>();
  private final Map<DataKey, String> last = new HashMap<>();
  private long sourceTime;

  @After
  public void restoreZone() {
    java.util.TimeZone.setDefault(zone);
    // The ICU default is set separately, to the same ID as the java.util one.
    TimeZone.setDefault(TimeZone.getTimeZone(zone.getID()));
  }

  private WatchfaceViewer viewer(boolean editor, DataKey... keys) {
    TimeSource clock = new TimeSource() {
      public String getName() { return "CLOCK"; }
      public DataValue get(DataRequest r) { return null; }
      public void setProvider(DataProvider p) {}
      // Only the time is recorded; the ambient flag is dropped.
      public void setTime(long millis, boolean ambient) { sourceTime = millis; }
    };
    WatchfaceViewer v = new WatchfaceViewer(app, () -> {}, null, null, clock, editor, null);
    for (DataKey key : keys) {
      DataRequest r = DataKeyFactory.forKey(key);
      // Each notification is stored both in order and as the latest value for its key. Tests can
      // therefore check the sequence and the final state.
      v.dataManager.getProvider(r).addListener(r, (q, value) -> {
        heard.add(key + "=" + value.getString());
        last.put(key, value.getString());
      });
    }
    return v;
  }

  private void load(WatchfaceViewer v) {
    v.load(new ViewerDocumentSource(app, app.getAssets(), "sample"), false, WatchfaceViewer.LoadMode.DEFAULT);
  }

  /**
   * clear() wipes the seconds and milliseconds that getInstance took from the current time, so the
   * result is exact to the minute. month is 1-based here and shifted to Calendar's 0-based months.
   */
  private static Calendar utc(int month, int day, int hour, int minute) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.clear();
    c.set(2024, month - 1, day, hour, minute);
    return c;
  }

  private float age() {
    return Float.parseFloat(last.get(DataKey.MOONPHASE_POSITION));
  }

  private static long moonComputations() {
    // Counts Watch:Moonphase log lines that begin with update; the tests treat this as the number
    // of fresh phase computations.
    return ShadowLog.getLogsForTag("Watch:Moonphase").stream().filter(i -> i.msg.startsWith("update")).count();
  }

  @Test
  public void fullMoonOf25January2024() {
    WatchfaceViewer v = viewer(false, DataKey.MOONPHASE_POSITION, DataKey.MOONPHASE_TYPE, DataKey.MOONPHASE_TYPE_STRING);
    load(v);
    // Loading alone delivers starting values: position 0.0, type -1 and an empty name.
    assertEquals(Arrays.asList("MOONPHASE_POSITION=0.0", "MOONPHASE_TYPE=-1", "MOONPHASE_TYPE_STRING="), heard);
    Calendar full = utc(1, 25, 17, 54);
    v.updateTime(full);
    assertEquals(full.getTimeInMillis(), sourceTime);
    assertEquals(full.getTimeInMillis(), v.dataManager.store.timeProvider.millis);
    // Three values from loading plus one change per key make six.
    assertEquals(6, heard.size());
    assertEquals("Full Moon", last.get(DataKey.MOONPHASE_TYPE_STRING));
    assertEquals("4", last.get(DataKey.MOONPHASE_TYPE));
    assertEquals(14.0, age(), 1.0);
  }

  @Test
  public void cycleCachedWithinTenMinutesRebuiltOutside() {
    WatchfaceViewer v = viewer(false, DataKey.MOONPHASE_POSITION, DataKey.MOONPHASE_TYPE_STRING);
    v.updateTime(utc(1, 25, 17, 54));
    long computations = moonComputations();
    heard.clear();
    // 17:59 is five minutes after the first update, inside the ten-minute window, so nothing is
    // sent.
    v.updateTime(utc(1, 25, 17, 59));
    assertTrue(heard.isEmpty());
    v.updateTime(utc(1, 25, 18, 5));
    // At 18:05, eleven minutes on, only the position changes; the name stays Full Moon and no new
    // computation is logged.
    assertEquals(Arrays.asList("MOONPHASE_POSITION=" + age()), heard);
    assertEquals(computations, moonComputations());

    // after the stored cycle: the next one starts at the mean new moon of 10 March 2024
    v.updateTime(utc(3, 10, 9, 0));
    assertEquals("New Moon", last.get(DataKey.MOONPHASE_TYPE_STRING));
    assertEquals(0.12, age(), 0.01);
    // before it: the cycle is built back from the new moon of 9 February
    v.updateTime(utc(2, 7, 12, 0));
    assertEquals("Morning Crescent", last.get(DataKey.MOONPHASE_TYPE_STRING));
    assertEquals(25.9, age(), 0.01);
    // One date after the stored cycle and one before it each cost exactly one computation.
    assertEquals(computations + 2, moonComputations());
  }

  @Test
  public void pauseHoldsFlushUntilResumeDestroyTearsDown() {
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
    app.sendStickyBroadcast(battery);
    WatchfaceViewer v = viewer(false, DataKey.MOONPHASE_POSITION, DataKey.BATTERY_LEVEL);
    load(v);
    v.pause();
    // After pause, no receiver remains for the sticky battery intent.
    assertFalse(shadowOf(app).hasReceiverForIntent(battery));
    heard.clear();
    v.updateTime(utc(1, 25, 17, 54));
    // While paused, the moon change is held back and no listener hears it.
    assertTrue(heard.isEmpty());
    v.resume();
    assertTrue(shadowOf(app).hasReceiverForIntent(battery));
    v.updateTime(utc(1, 25, 17, 58)); // within ten minutes: only the held change is sent
    assertEquals(13.81, age(), 0.01);

    // memoryCache is static, so the images loaded above leave entries that destroy is expected to
    // empty.
    assertTrue(ResourceCache.memoryCache.size() > 0);
    // destroy ends the session and the frame timer, empties the shared cache and drops the battery
    // receiver. After it, later updates reach no listener.
    v.destroy();
    assertNull(v.viewer.sceneRuntime.session);
    assertNull(v.viewer.sceneRuntime.frameTimer.timer);
    assertEquals(0, ResourceCache.memoryCache.size());
    assertFalse(shadowOf(app).hasReceiverForIntent(battery));
    heard.clear();
    v.updateTime(utc(1, 26, 20, 0));
    assertTrue(heard.isEmpty());
  }

  @Test
  public void timezoneMovesCalendarExceptInEditor() {
    WatchfaceViewer v = viewer(false, DataKey.TIMEZONE);
    WatchfaceViewer editor = viewer(true);
    String before = v.calendar.getTimeZone().getID();
    // Picks a zone different from the current one, whichever zone the machine starts in.
    String next = before.equals("Asia/Tokyo") ? "America/Lima" : "Asia/Tokyo";
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(next));
    TimeZone.setDefault(TimeZone.getTimeZone(next));
    app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    // Robolectric delivers broadcasts on the main looper, so receivers run only once it is idled.
    ShadowLooper.idleMainLooper();
    v.updateTime(Calendar.getInstance());
    editor.updateTime(Calendar.getInstance());
    assertEquals(next, last.get(DataKey.TIMEZONE));
    assertEquals(next, v.calendar.getTimeZone().getID());
    // The editor viewer keeps its calendar in the old zone even after its own update.
    assertEquals(before, editor.calendar.getTimeZone().getID());
  }

  @Test
  public void dummyValuesThenLiveValuesAgain() {
    WatchfaceViewer v = viewer(false, DataKey.MOONPHASE_TYPE_STRING);
    v.updateTime(utc(1, 25, 17, 54));
    heard.clear();
    v.setDummyEnabled(true);
    assertEquals(Arrays.asList("MOONPHASE_TYPE_STRING="), heard);
    // With dummies on, even TIMEZONE, which has no listener here, reads as empty.
    assertEquals("", v.dataManager.store.getValue(DataKeyFactory.forKey(DataKey.TIMEZONE)).getString());
    v.setDummyEnabled(false);
    // Turning dummies off pushes the live name again after the empty dummy value.
    assertEquals(Arrays.asList("MOONPHASE_TYPE_STRING=", "MOONPHASE_TYPE_STRING=Full Moon"), heard);
  }
}
