/*
 * Tests the health model's heart-rate measuring and step counting through a viewer built with test
 * doubles. These are a shadow sensor manager with heart-rate and off-body sensors, and a
 * "model_health" preferences file seeded with a stored rate of 64. A fake COMPLICATION source
 * serves stepText, and a permission requester counts its calls and always answers denied. Off-body
 * events mark the watch as worn or not, and heart samples end a measurement and store the rounded
 * rate. Step text from the complication is parsed into a count and a percent of the step goal when
 * the viewer's time is updated.
 */
package watchface.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.icu.util.Calendar;

import app.watchface.ViewerDocumentSource;
import app.watchface.WatchfaceViewer;
import app.watchface.data.DataKey;
import app.watchface.data.DataKeyFactory;
import app.watchface.data.DataRequest;
import app.watchface.data.DataValue;
import app.watchface.viewer.data.DataProvider;
import app.watchface.viewer.data.DataSource;
import app.watchface.viewer.data.SettingsKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HealthModelTest {
  private Application app;
  private ShadowSensorManager sensors;
  private Sensor heart, offBody;
  private SharedPreferences prefs;
  /**
   * Shared by every viewer made in a test, so changing stepGoal or heartRateInterval before
   * newViewer or load affects the next model.
   */
  private final SettingsKeys settings = new SettingsKeys();
  private final Map<String, String> seen = new HashMap<>();
  private String stepText = "";
  private DataProvider complications;
  private int requests;
  private WatchfaceViewer viewer;
  private HealthModel model;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
    offBody = ShadowSensor.newInstance(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT);
    sensors.addSensor(heart);
    sensors.addSensor(offBody);
    prefs = app.getSharedPreferences("model_health", Context.MODE_PRIVATE);
    // commit writes at once, so the model built by newViewer already reads 64 as its heart rate.
    prefs.edit().putInt("hr_value", 64).putBoolean("hr_measure_result", true).commit();
    newViewer();
  }

  @After
  public void tearDown() {
    viewer.destroy();
  }

  private void newViewer() {
    // The source returns the current stepText for any request and keeps the provider it is handed,
    // so steps can notify it.
    DataSource source = new DataSource() {
      public String getName() { return "COMPLICATION"; }
      public DataValue get(DataRequest request) { return new DataValue(stepText); }
      public void setProvider(DataProvider provider) { complications = provider; }
    };
    // Every permission request is counted and answered denied; a granted shadow permission leaves
    // the count at 0.
    viewer = new WatchfaceViewer(app, () -> {}, settings, source, null, false, (p, callback) -> {
      requests++;
      callback.onResult(p, new int[] {PackageManager.PERMISSION_DENIED});
    });
    // The model belongs to this viewer's store, so it must be fetched again after each newViewer.
    model = viewer.dataManager.store.health;
  }

  private void listen(DataKey... keys) {
    for (DataKey key : keys) {
      DataRequest r = DataKeyFactory.forKey(key);
      viewer.dataManager.getProvider(r).addListener(r, (q, v) -> seen.put(q.key, v.getString()));
    }
  }

  private void send(Sensor sensor, float value) {
    sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(sensor, new float[] {value}).build(), sensor);
  }

  /**
   * Notifying the step text key marks it changed; updateTime then delivers the parsed values to
   * listeners.
   */
  private void steps(String text) {
    stepText = text;
    complications.notifyChanged("COMPLICATION.internal_step_complication.TEXT");
    viewer.updateTime(Calendar.getInstance());
  }

  @Test
  public void measuresWhileWornAndCountsStepsThroughTheStore() {
    shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
    listen(DataKey.HEALTH_HEART_RATE, DataKey.HEALTH_HEART_RATE_IS_MEASURING,
        DataKey.HEALTH_STEP_COUNT, DataKey.HEALTH_STEP_PERCENT);
    assertEquals(0, requests);
    assertEquals(64, model.heartRate);
    // The off-body sensor is listened to from construction, before any load or resume.
    assertTrue(sensors.hasListener(model, offBody));
    viewer.load(new ViewerDocumentSource(app, app.getAssets(), "sample"), false, null);
    viewer.resume();
    viewer.pause();
    // A worn event while paused does not start the heart sensor; the next resume does.
    send(offBody, 1.0f);
    assertFalse(sensors.hasListener(model, heart));
    viewer.resume();
    assertTrue(sensors.hasListener(model, heart));

    // A sample of 72.4 is stored as 72, the heart sensor is released and a timer is left for a
    // later measurement.
    send(heart, 72.4f);
    assertFalse(sensors.hasListener(model, heart));
    assertEquals(72, prefs.getInt("hr_value", 0));
    assertNotNull(model.timer);
    steps("1,234 steps");
    assertEquals("72", seen.get("HEALTH_HEART_RATE"));
    assertEquals("false", seen.get("HEALTH_HEART_RATE_IS_MEASURING"));
    assertEquals("1234", seen.get("HEALTH_STEP_COUNT"));
    // "1,234 steps" parses to 1234, which is 12 percent of the default step goal.
    assertEquals("12", seen.get("HEALTH_STEP_PERCENT"));
  }

  @Test
  public void deniedPermissionIsAskedTwiceOnly() {
    shadowOf(app).denyPermissions(Manifest.permission.BODY_SENSORS);
    // Each of the three viewers sees a listener on this key, yet only two requests are made: the
    // request count stored in preferences stops a third.
    listen(DataKey.HEALTH_HEART_RATE_Z);
    for (int i = 0; i < 2; i++) {
      viewer.destroy();
      newViewer();
      listen(DataKey.HEALTH_HEART_RATE_Z);
    }
    assertEquals(2, requests);
    assertEquals(2, prefs.getInt("hr_count_request_permission", 0));
    // With permission denied, the model holds no sensor listener at all.
    assertFalse(sensors.hasListener(model));
  }

  @Test
  public void disabledIntervalWaitsForTapAndTakingOffAborts() {
    shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
    // An interval of -1 keeps a worn watch from starting a measurement on its own; only the tap on
    // the sample face at 225, 330 starts one.
    settings.heartRateInterval = -1;
    listen(DataKey.HEALTH_HEART_RATE, DataKey.HEALTH_HEART_RATE_MEASURE_RESULT);
    viewer.load(new ViewerDocumentSource(app, app.getAssets(), "sample"), false, null);
    send(offBody, 1.0f);
    assertFalse(model.isMeasuring());
    viewer.handleTap(WatchfaceViewer.TouchType.TAP, 225, 330);
    assertTrue(sensors.hasListener(model, heart));
    // Taking the watch off mid-measurement releases the heart sensor, and the result is reported
    // as false.
    send(offBody, 0.0f);
    assertFalse(sensors.hasListener(model, heart));
    viewer.updateTime(Calendar.getInstance());
    assertEquals("false", seen.get("HEALTH_HEART_RATE_MEASURE_RESULT"));
  }

  @Test
  public void zeroSamplesAreDroppedAndTheTimeoutFails() {
    shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
    listen(DataKey.HEALTH_HEART_RATE);
    send(offBody, 1.0f);
    // A zero sample is ignored and measuring goes on.
    send(heart, 0.0f);
    assertTrue(model.isMeasuring());
    // Moving the start 21 s back makes the next sample find the burst expired, so it ends with a
    // failed result and the stored 64 is kept.
    model.measureStart -= 21000; // the 20 s burst has run out
    send(heart, 0.0f);
    assertFalse(model.isMeasuring());
    assertFalse(model.measureResult);
    assertEquals(64, prefs.getInt("hr_value", 0));
  }

  @Test
  public void stepTextKeepsCountWhenUnreadableAndPercentIsClamped() {
    settings.stepGoal = 1000;
    listen(DataKey.HEALTH_STEP_COUNT, DataKey.HEALTH_STEP_PERCENT);
    // 2500 of a goal of 1000 is 250 percent, clamped to 100; the empty and unreadable texts after
    // it leave the count at 2500.
    steps("2,500");
    steps("");
    steps("-- steps");
    assertEquals("2500", seen.get("HEALTH_STEP_COUNT"));
    assertEquals("100", seen.get("HEALTH_STEP_PERCENT"));
    viewer.destroy();
    // A goal of 0 gives a percent of 0 rather than dividing by zero.
    settings.stepGoal = 0;
    newViewer();
    listen(DataKey.HEALTH_STEP_COUNT);
    steps("500");
    assertEquals(500, model.stepCount);
    assertEquals(0, model.stepPercent);
  }
}
