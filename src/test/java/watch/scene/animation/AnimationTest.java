/*
 * Exercises scene animations. It covers a rotating group driven through the viewer's resume, pause
 * and destroy, interpolator names, and Animation's repeat, restart and rotation-range rules
 * stepped frame by frame. setUp loads one red 50 by 250 bar at (200, 100) with a clockwise
 * rotation at speed 15. The package is instrumented so that idle() moves the frame timer's clock
 * along with the looper. The standalone cases build animations on a fresh FrameTimer and call
 * onFrame or seek directly, recording START and END callbacks in events.
 */
package watch.scene.animation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.animation.*;

import app.watchface.ViewerDocumentSource;
import app.watchface.WatchfaceViewer;
import watch.scene.Node;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Instrumented, so FrameTimer's System.currentTimeMillis follows the looper's shadow clock.
@Config(instrumentedPackages = "watch.scene.animation")
public class AnimationTest {
  private int invalidations;
  private WatchfaceViewer viewer;
  private Node hand;

  // A red upright bar turning about the face's centre.
  @Before
  public void setUp() {
    var context = RuntimeEnvironment.getApplication();
    viewer = new WatchfaceViewer(context, () -> invalidations++, null, null, null, false, null);
    ViewerDocumentSource source = new ViewerDocumentSource(context, context.getAssets(), "sample");
    source.scenes = Map.of("a.json", "{'nodes': [{'type': 'group', 'x': 200,"
        + " 'y': 100, 'width': 50, 'height': 250, 'animation': {'type': 'rotation', 'direction':"
        + " 'CLOCKWISE', 'speed': 15}, 'children': [{'type': 'shape', 'color': '#FFFF0000'}]}]}");
    viewer.load(source, false, WatchfaceViewer.LoadMode.DEFAULT);
    // The bar is the first child of the first renderer's layer, and its rotation field is what the
    // tests read.
    hand = (Node) viewer.sceneRenderer.renderers.get(0).getLayer().children.get(0);
  }

  private static void idle(int seconds) {
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private Bitmap draw() {
    Bitmap bitmap = Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888);
    viewer.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void resumedFaceTurnsItsRotatingGroup() {
    Bitmap before = draw();
    int loaded = invalidations;
    viewer.resume();
    idle(15);
    // Half of the 30 s pass from endProgress 1 towards 181.
    assertEquals(91, hand.rotation, 2);
    assertTrue(invalidations > loaded);
    Bitmap after = draw();
    // Before resume, the upright bar covers (225, 130). After a quarter turn about the centre
    // (225, 225), it lies across (130, 225) and leaves (225, 130) black.
    assertEquals(Color.RED, before.getPixel(225, 130));
    assertEquals(Color.RED, after.getPixel(130, 225));
    assertEquals(Color.BLACK, after.getPixel(225, 130));
  }

  @Test
  public void pauseStopsTicksAndDestroyEndsTheSession() {
    viewer.resume();
    idle(3);
    viewer.pause();
    float turned = hand.rotation;
    int count = invalidations;
    idle(3);
    // Three seconds of ticking turn the bar more than ten degrees. Three more seconds after pause
    // change neither the rotation nor the invalidation count.
    assertTrue(turned > 10 && turned == hand.rotation && count == invalidations);

    Animation rotation = viewer.viewer.sceneRuntime.entries.get(0);
    viewer.destroy();
    // Starting the animation after destroy leaves the bar where it was and logs that the face must
    // be loaded again.
    rotation.start();
    idle(3);
    assertEquals(turned, hand.rotation, 0);
    assertTrue(ShadowLog.getLogsForTag("Watch::FrameTimer").stream()
        .anyMatch(log -> log.msg.contains("need to load watchface again")));
  }

  private static Class<?> kind(String name, String bezier) {
    return Animation.createInterpolator(name, bezier).getClass();
  }

  @Test
  public void interpolatorNamesAndBezier() {
    assertEquals(AccelerateInterpolator.class, kind("EASE_IN", null));
    assertEquals(DecelerateInterpolator.class, kind("EASE_OUT", null));
    assertEquals(AccelerateDecelerateInterpolator.class, kind("EASE_IN_OUT", null));
    assertEquals(OvershootInterpolator.class, kind("OVERSHOOT", null));
    // An unknown name such as BOUNCE falls back to linear, as does a bezier string that is not
    // four numbers.
    assertEquals(LinearInterpolator.class, kind("BOUNCE", null));
    assertEquals(PathInterpolator.class, kind("CUBIC_BEZIER", "0.5,0,1,1"));
    assertEquals(LinearInterpolator.class, kind("CUBIC_BEZIER", "0.5,0,1"));
    assertEquals(LinearInterpolator.class, kind("CUBIC_BEZIER", null));
    assertEquals(LinearInterpolator.class, kind("CUBIC_BEZIER", "0.5,x,1,1"));
  }

  private final List<String> events = new ArrayList<>();

  // One second from 0 to 100; every frame here is longer than the 53 ms frame delay.
  private Animation run(int repeat, long... frames) {
    events.clear();
    Animation animation = new Animation(new FrameTimer(), 1, new LinearInterpolator(), repeat,
        "NONE", 15);
    animation.setRange(0, 100);
    animation.addCallback(events::add);
    animation.start();
    for (long frame : frames) animation.onFrame(frame);
    return animation;
  }

  @Test
  public void repeatLimitAndRestartDecideHowAnAnimationEnds() {
    // With no repeats, 600 + 600 ms passes the 1000 ms duration. Progress is clamped to 100, END
    // fires, and the frame listener is removed.
    Animation once = run(0, 600, 600);
    assertEquals(100, once.progress, 0);
    assertEquals(List.of("START", "END"), events);
    assertTrue(once.frameTimer.frameListeners.isEmpty());
    // A limit of 1 starts the clock again once and ends after the second pass; so does -1, always.
    assertEquals(6, run(1, 1200, 60).progress, 0.01);
    assertEquals(List.of("START"), events);
    run(1, 1200, 1200);
    assertEquals(List.of("START", "END"), events);
    // With -1, the 300 ms after the restart is 30 percent into a new pass, and END does not fire.
    assertEquals(30, run(-1, 1200, 300).progress, 0.01);
    assertEquals(List.of("START"), events);

    // A pending restart jumps to the end without START and without joining the timer.
    events.clear();
    once.progress = 0;
    once.setRestart(true);
    once.start();
    assertEquals(100, once.progress, 0);
    assertTrue(events.isEmpty() && once.frameTimer.frameListeners.isEmpty());
  }

  @Test
  public void rotationKeyframesCrossZeroAndThreeSixty() {
    // NONE turns clockwise; an end of 660 starts from 300 (as -60), reaches 0 at a third, ends at
    // 120, turning the same way all along.
    RotationAnimation clockwise = new RotationAnimation(new FrameTimer(), "NONE", 15);
    clockwise.setRange(0, 660);
    clockwise.start();
    // The range runs from -60 to 120, so a sixth of the way is -60 + 30 = -30 and two thirds is
    // 60.
    clockwise.seek(1 / 6f);
    assertEquals(-30, clockwise.progress, 0.01);
    clockwise.seek(2 / 3f);
    assertEquals(60, clockwise.progress, 0.01);
    clockwise.seek(1);
    assertEquals(120, clockwise.progress, 0.01);

    // Counter-clockwise negates the range: an end of -45 starts from 45 and passes 0 at a quarter.
    RotationAnimation counter = new RotationAnimation(new FrameTimer(), "COUNTER_CLOCKWISE", 15);
    counter.setRange(0, -45);
    counter.start();
    // The range runs from 45 to -135, so an eighth of the way is 22.5 and five eighths is 45 -
    // 112.5 = -67.5.
    counter.seek(0.125f);
    assertEquals(22.5, counter.progress, 0.01);
    counter.seek(0.625f);
    assertEquals(-67.5, counter.progress, 0.01);
  }
}
