/*
 * Checks how the viewer maps a tap in canvas pixels to document nodes and runs their actions,
 * using Robolectric with native graphics. Scenes are written as JSON strings: each group holds a
 * rect shape and may add an action and child groups. loaded() puts them into the sample document
 * source as one scene, loads it, and draws once at a chosen canvas size, which fixes the scale
 * before any tap. One test drives heart-rate measurement through shadowed sensors, and the other
 * counts action runs across rotated, overlapping, hidden and unloaded nodes and non-tap touches.
 */
package app.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.watchface.WatchfaceViewer.TouchType;
import app.watchface.data.DataKey;
import app.watchface.data.DataRequest;
import app.watchface.viewer.data.SettingsKeys;
import watchface.model.HealthModel;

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
public class HandleTapTest {
  private final Application context = RuntimeEnvironment.getApplication();
  /**
   * This is bumped by the registered count action. JUnit creates a new instance for each test, so
   * it starts at 0 every time.
   */
  private int runs;

  /**
   * The action field is written only when it is non-null. children is spliced in after the rect
   * shape, so it must be empty or begin with a comma.
   */
  private static String group(String name, int x, int y, int w, int h, int rotation,
      String action, String children) {
    return "{\"type\": \"group\", \"name\": \"" + name + "\", \"x\": " + x + ", \"y\": " + y
        + ", \"width\": " + w + ", \"height\": " + h + ", \"rotation\": " + rotation
        + (action != null ? ", \"action\": \"" + action + "\"" : "")
        + ", \"children\": [{\"type\": \"shape\", \"shape\": \"RECT\"}" + children + "]}";
  }

  private WatchfaceViewer loaded(WatchfaceViewer viewer, int canvas, String nodes) {
    ViewerDocumentSource source = new ViewerDocumentSource(context, context.getAssets(), "sample");
    Map<String, String> scenes = new HashMap<>();
    scenes.put("a.json", "{\"nodes\": [" + nodes + "]}");
    source.scenes = scenes;
    viewer.load(source, false, WatchfaceViewer.LoadMode.DEFAULT);
    // the document is 450 wide: a 900 canvas gives scale 2
    viewer.draw(new Canvas(Bitmap.createBitmap(canvas, canvas, Bitmap.Config.ARGB_8888)));
    return viewer;
  }

  @Test
  public void tapOnHeartRateElementStartsMeasurementWhenWorn() {
    shadowOf(context).grantPermissions(Manifest.permission.BODY_SENSORS);
    ShadowSensorManager sensors =
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    Sensor heartRate = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
    Sensor offBody = ShadowSensor.newInstance(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT);
    sensors.addSensor(heartRate);
    sensors.addSensor(offBody);
    SettingsKeys settings = new SettingsKeys();
    settings.heartRateInterval = -1; // no automatic measurement: only the tap starts one
    WatchfaceViewer viewer = loaded(
        new WatchfaceViewer(context, () -> { }, settings, null, null, false, null), 900,
        group("heart", 195, 300, 60, 60, 0, "action.MEASURE_HEART_RATE", ""));
    DataRequest hr = new DataRequest(DataKey.HEALTH_HEART_RATE.name());
    viewer.dataManager.getProvider(hr).addListener(hr, (r, v) -> { });
    // The sensor listener checks below are made against this model.
    HealthModel health = viewer.dataManager.store.health;
    DataRequest measuring = new DataRequest(DataKey.HEALTH_HEART_RATE_IS_MEASURING.name());

    // Canvas (450, 660) at scale 2 is document (225, 330), which is inside the heart group
    // spanning x 195..255 and y 300..360.
    viewer.handleTap(TouchType.TAP, 450, 660);
    assertFalse("not worn yet", viewer.dataManager.store.getValue(measuring).asBoolean());

    // The off-body sensor reports 1, which is the worn state the test name refers to. After it,
    // the same tap is expected to start a measurement.
    sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(offBody, new float[] {1f}).build(), offBody);
    // The worn event alone does not add a heart-rate listener; only the tap that follows does.
    assertFalse(sensors.hasListener(health, heartRate));
    viewer.handleTap(TouchType.TAP, 450, 660);
    assertTrue(viewer.dataManager.store.getValue(measuring).asBoolean());
    assertTrue(sensors.hasListener(health, heartRate));
  }

  @Test
  public void tapRunsActionOnceInsideTransformedNodeOnly() {
    WatchfaceViewer viewer =
        new WatchfaceViewer(context, () -> { }, null, null, null, false, null);
    // The action is registered before any document exists, so the first tap shows that nothing
    // runs while nothing is loaded.
    viewer.viewer.actions.register("count", type -> runs++);
    viewer.handleTap(TouchType.TAP, 300, 450);
    assertEquals("before load", 0, runs);

    // the child spans x 60..100 of a parent turned 90 degrees about its centre (150, 210): in
    // the document it covers x 140..160, y 220..260; a plain sibling covers y 230..250 of it
    loaded(viewer, 900, group("arm", 100, 200, 100, 20, 90, null,
            "," + group("tip", 60, 0, 40, 20, 0, "count", ""))
        + "," + group("over", 140, 230, 20, 20, 0, "count", "")
        + "," + group("hidden", 0, 0, 40, 40, 0, "count", "").replace("}]}", "}], \"visible\": false}"));

    viewer.handleTap(TouchType.TAP, 300, 450); // (150, 225): the turned child only
    assertEquals(1, runs);
    viewer.handleTap(TouchType.TAP, 300, 480); // (150, 240): child and sibling, run once
    assertEquals(2, runs);
    viewer.handleTap(TouchType.TAP, 360, 420); // (180, 210): where the unturned child would be
    viewer.handleTap(TouchType.TAP, 40, 40); // (20, 20): the invisible node
    assertEquals(2, runs);
    // Press, release and double tap at a point where a tap hits run nothing, because only TAP
    // triggers the action.
    viewer.handleTap(TouchType.PRESS, 300, 450);
    viewer.handleTap(TouchType.RELEASE, 300, 450);
    viewer.handleTap(TouchType.DOUBLE_TAP, 300, 450);
    assertEquals(2, runs);

    // reloaded and drawn at the document's own size, a tap lands where it is
    loaded(viewer, 450, group("over", 140, 230, 20, 20, 0, "count", ""));
    // At scale 1, canvas (150, 240) is document (150, 240), inside over's x 140..160 and y
    // 230..250.
    viewer.handleTap(TouchType.TAP, 150, 240);
    assertEquals(3, runs);
  }
}
