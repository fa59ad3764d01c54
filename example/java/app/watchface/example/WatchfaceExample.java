/*
 * Drives a watch face viewer end to end inside Robolectric. It fakes the sensors, battery
 * broadcasts, locale and permissions, hands the viewer two host data sources and a settings
 * object, then loads a face and pushes changes at it. Each change is followed by tick, which runs
 * the main looper's posted work and then gives the viewer the wall-clock time, so a change shows
 * its effect only after its tick. Listeners are attached before the real load, and the anonymous
 * sources write back into the test's fields (complicationProvider, hostTime), which later steps
 * read. Two PNG frames are drawn, one before and one after the animation runs.
 */
package app.watchface.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.icu.util.Calendar;
import android.os.BatteryManager;
import android.os.Looper;

import app.watchface.Complications;
import app.watchface.PermissionRequester;
import app.watchface.ViewerDocumentSource;
import app.watchface.WatchfaceViewer;
import app.watchface.data.DataKey;
import app.watchface.data.DataKeyFactory;
import app.watchface.data.DataRequest;
import app.watchface.data.DataValue;
import app.watchface.viewer.data.DataProvider;
import app.watchface.viewer.data.DataSource;
import app.watchface.viewer.data.SettingsKeys;
import app.watchface.viewer.data.TimeSource;
import watch.scene.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Plays the host of a watch face: Robolectric's shadows are the watch (sensors, battery and locale
 * broadcasts, permissions, main looper). Run it with
 * mvn -q test -Dtest=WatchfaceExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchfaceExample {
  /**
   * The complication source compares requests against this whole string, so any other key gets an
   * empty text.
   */
  static final String STEP_KEY = Complications.stepComplication.key + ".TEXT";

  /**
   * Counts invalidate calls from the viewer, made through the lambda passed as its ViewerListener.
   */
  int invalidations;
  /**
   * The current text of the step complication; changing it has no effect until the provider is
   * told.
   */
  String stepText = "4,321 steps";
  /**
   * Filled by the complication source's setProvider, which DataManager.addDataSource calls right
   * after creating the provider; the test uses it to queue a change.
   */
  DataProvider complicationProvider;
  /**
   * The last epoch milliseconds the viewer gave the time source through setTime; the source
   * answers every request with this value.
   */
  long hostTime;

  @Test
  public void runHost() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowSensorManager sensors =
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    Sensor heartRate = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
    Sensor offBody = ShadowSensor.newInstance(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT);
    // Adding them to the shadow makes SensorManager report them by type; sense later sends samples
    // to the listeners registered for these same instances.
    sensors.addSensor(heartRate);
    sensors.addSensor(offBody);
    // the battery state the system keeps as a sticky broadcast
    app.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING));

    // the host's complications: the step complication's text
    DataSource complications = new DataSource() {
      public String getName() { return "COMPLICATION"; }
      public DataValue get(DataRequest request) {
        // Any key other than STEP_KEY gets an empty string rather than null.
        return new DataValue(request.key.equals(STEP_KEY) ? stepText : "");
      }
      public void setProvider(DataProvider provider) { complicationProvider = provider; }
    };
    TimeSource time = new TimeSource() {
      public String getName() { return "TIME_SOURCE"; }
      public DataValue get(DataRequest request) { return new DataValue(hostTime); }
      public void setProvider(DataProvider provider) {}
      public void setTime(long millis, boolean ambient) { hostTime = millis; }
    };
    SettingsKeys settings = new SettingsKeys();
    settings.stepGoal = 8000;
    // Ten minutes is 600000 ms, the same as the SettingsKeys default; -1 would turn automatic
    // measurement off.
    settings.heartRateInterval = 10 * 60 * 1000;
    // Grants every permission asked for, at once and on the caller's thread. The shadow marks them
    // granted so checkSelfPermission passes, then the callback gets one PERMISSION_GRANTED per
    // name, in the same order.
    PermissionRequester permissions = (names, callback) -> {
      System.out.println("permission asked: " + Arrays.toString(names) + " -> granted");
      shadowOf(app).grantPermissions(names);
      int[] results = new int[names.length];
      Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
      callback.onResult(names, results);
    };

    WatchfaceViewer viewer = new WatchfaceViewer(
        app, () -> invalidations++, settings, complications, time, false, permissions);

    // No asset is named no_such_face.json, so the constructor catches the IOException, logs it and
    // leaves valid false and json null.
    ViewerDocumentSource missing = new ViewerDocumentSource(app, app.getAssets(), "no_such_face");
    viewer.load(missing, false, WatchfaceViewer.LoadMode.DEFAULT);
    System.out.println("load 'no_such_face': valid=" + missing.valid + " loaded=" + viewer.loaded);

    // A DataKey's name has no dot, so its request prefix is the whole name. With no source under
    // that name, getProvider returns the store, whose addListener also connects the model holding
    // the key.
    for (DataKey key : new DataKey[] {DataKey.BATTERY_PERCENT, DataKey.BATTERY_CHARGING_STATUS,
        DataKey.HEALTH_HEART_RATE, DataKey.HEALTH_STEP_COUNT, DataKey.HEALTH_STEP_PERCENT,
        DataKey.MOONPHASE_TYPE_STRING, DataKey.MOONPHASE_POSITION, DataKey.LANGUAGE_LOCALE_NAME}) {
      DataRequest request = DataKeyFactory.forKey(key);
      // Adding a listener sends nothing, so these lines print only when a later flush or reload
      // sends the key.
      viewer.dataManager.getProvider(request).addListener(request,
          (r, value) -> System.out.println("  " + r.key + " = " + value.getString()));
    }

    System.out.println("load 'sample' (sends the listened values):");
    viewer.load(new ViewerDocumentSource(app, app.getAssets(), "sample"), false,
        WatchfaceViewer.LoadMode.DEFAULT);
    System.out.println("  loaded=" + viewer.loaded + ", "
        + viewer.document.width + "x" + viewer.document.height + " " + viewer.document.shape);
    tick(viewer, "first tick");
    draw(viewer, "target/watchface-before.png");

    // A second sticky broadcast replaces the first, and tick's idle delivers it before the time
    // update.
    app.sendStickyBroadcast(battery(81, BatteryManager.BATTERY_STATUS_CHARGING));
    tick(viewer, "charger plugged in");

    stepText = "6,000 steps";
    // Queues STEP_KEY in the provider's pending set and sets the store's hasPendingChanges;
    // nothing reaches listeners until the provider is flushed.
    complicationProvider.notifyChanged(STEP_KEY);
    tick(viewer, "step complication changed");

    sense(sensors, offBody, 1f); // 1 = on the wrist
    System.out.println("worn: measuring=" + viewer.dataManager.store.health.isMeasuring());
    sense(sensors, heartRate, 72);
    tick(viewer, "automatic heart-rate measurement");

    System.out.println("before the tap: measuring=" + viewer.dataManager.store.health.isMeasuring());
    // 225 is half of the 450-pixel width that draw uses.
    viewer.handleTap(WatchfaceViewer.TouchType.TAP, 225, 330);
    System.out.println("tapped the heart: measuring="
        + viewer.dataManager.store.health.isMeasuring());
    sense(sensors, heartRate, 80);
    tick(viewer, "heart rate measured on tap");

    // The default locale is set before the broadcast, so code that reads Locale.getDefault while
    // handling it, such as ResourceCache.getString, sees French.
    Locale.setDefault(Locale.FRENCH);
    app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
    tick(viewer, "locale changed to French");

    // The frame timer measures frames on the wall clock, so real time passes with the looper's.
    viewer.resume();
    // 30 frames of 66 ms each come to 1980 ms on both clocks, about the 2 s named in the tick
    // label.
    for (int frame = 0; frame < 30; frame++) {
      Thread.sleep(66);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(66));
    }
    tick(viewer, "resumed, 2 s of animation");
    viewer.sceneRenderer.sceneTree.root.visit(e -> {
      if (e instanceof Node && ((Node) e).rotation != 0) {
        // Locale.ROOT keeps a decimal point here; the French default set above would print a
        // comma.
        System.out.printf(Locale.ROOT, "  %s rotated %.1f degrees%n", e.name, ((Node) e).rotation);
      }
      return true;
    }, e -> {});
    draw(viewer, "target/watchface.png");

    System.out.println("time source last told " + new Date(hostTime));
    System.out.println("invalidations: " + invalidations);
    viewer.destroy();
  }

  /**
   * A level of 80 on a scale of 100 is 80 percent; EXTRA_TEMPERATURE is in tenths of a degree
   * Celsius, so 300 is 30.0 degrees.
   */
  static Intent battery(int level, int status) {
    return new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, status)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300);
  }

  // a sample from the sensor, to the listeners registered for it
  static void sense(ShadowSensorManager sensors, Sensor sensor, float value) {
    // Every listener registered for this sensor gets one event carrying one value, stamped with
    // the current nanoTime.
    sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {value})
            .setTimestamp(System.nanoTime()).build(), sensor);
  }

  // Delivers posted broadcasts, then the host's clock tick, which sends the changed values. The
  // tick carries the real time: Robolectric's own clock starts in 1970.
  static void tick(WatchfaceViewer viewer, String what) {
    System.out.println(what + ":");
    // idle runs every task already due on the main looper without moving its clock; broadcasts
    // sent since the last tick are delivered here.
    shadowOf(Looper.getMainLooper()).idle();
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    viewer.updateTime(now);
  }

  static void draw(WatchfaceViewer viewer, String path) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888);
    viewer.draw(new Canvas(bitmap));
    // FileOutputStream does not create folders, so target must exist, as it does under Maven; PNG
    // is lossless, so the quality of 100 is ignored.
    try (FileOutputStream out = new FileOutputStream(new File(path))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("drew " + path);
  }
}
