/*
 * Tests straight-line and arc text layout by rendering runs onto a Recorder canvas that logs each
 * text call instead of painting it. The draw helper styles every run with one shared TextStyle and
 * sums their widths into a text rect. It then renders the runs into a box 40 px high, so tests can
 * compare logged x positions, paint styles and path geometry. One test loads a face whose text
 * comes from a string resource, counts inked pixels and then switches the locale, checking that
 * the text is resolved again.
 */
package watch.text.render;

import static android.graphics.Paint.Align.*;
import static android.graphics.Path.Direction.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.icu.util.Calendar;

import app.watchface.ViewerDocumentSource;
import app.watchface.WatchfaceViewer;
import watch.scene.TextNode;
import watch.text.element.*;
import watch.text.element.effect.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRenderingTest {
  // Records the texts drawn ("text@x:STYLE+shadow") and where the last path starts.
  static class Recorder extends Canvas {
    final List<String> calls = new ArrayList<>();
    /**
     * Set from the path position at distance 0, so an arc test can tell which quadrant the text
     * starts in.
     */
    PointF pathStart;
    float pathLength;
    Recorder() { super(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)); }
    /**
     * No call to super, so nothing reaches the backing bitmap; only the log is kept.
     */
    @Override public void drawText(String t, float x, float y, Paint p) {
      calls.add(t + "@" + x + ":" + p.getStyle() + (p.getShadowLayerRadius() > 0 ? "+shadow" : ""));
    }
    @Override public void drawTextOnPath(String t, Path path, float h, float v, Paint p) {
      float[] pos = new float[2];
      PathMeasure measure = new PathMeasure(path, false);
      measure.getPosTan(0, pos, null);
      pathStart = new PointF(pos[0], pos[1]);
      pathLength = measure.getLength();
      calls.add(t);
    }
  }

  /**
   * One shared style for all runs; tests set its text size to 20 before measuring against it.
   */
  final TextStyle style = new TextStyle(new Paint());

  /**
   * The box is width by 40 px; arc renderers are passed width 0 because their geometry comes from
   * the arc, not the box.
   */
  Recorder draw(TextRenderer renderer, int width, TextRun... runs) {
    Recorder canvas = new Recorder();
    Rect text = new Rect();
    // Each run is styled before its bounds are added, so the text rect's right edge is the total
    // styled width.
    for (TextRun run : runs) { run.applyStyle(style); text.right += run.bounds.right; }
    renderer.render(canvas, style, new Rect(0, 0, width, 40), text, Arrays.asList(runs));
    return canvas;
  }

  /**
   * With centre 100, 100 and radius 80, a quarter circle is 2π·80/4 ≈ 125.7 px, the 126 px bound
   * used below.
   */
  static PathTextRenderer arc(Paint.Align align, boolean wrap, Path.Direction dir, int from, int to) {
    return new PathTextRenderer(align, wrap, dir, 100, 100, from, to, 80);
  }

  /**
   * Counts pixels whose lowest byte (blue in an ARGB int) is above 0x80, as a rough measure of
   * drawn ink.
   */
  static int ink(WatchfaceViewer viewer) {
    Bitmap b = Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888);
    viewer.draw(new Canvas(b));
    int n = 0;
    for (int x = 0; x < b.getWidth(); x++)
      for (int y = 0; y < b.getHeight(); y++) if ((b.getPixel(x, y) & 0xFF) > 0x80) n++;
    return n;
  }

  @Test
  public void drawsResourceTextAndResolvesItAgainAfterLocaleChange() {
    Context context = RuntimeEnvironment.getApplication();
    Locale locale = Locale.getDefault();
    WatchfaceViewer viewer = new WatchfaceViewer(context, () -> {}, null, null, null, false, null);
    ViewerDocumentSource source = new ViewerDocumentSource(context, context.getAssets(), "sample");
    // The 400 x 100 box at 25, 175 with size 60 holds one uppercase element whose text is a
    // resource reference.
    source.scenes = Collections.singletonMap("t.json", "{\"nodes\": [{\"type\": \"text\", \"x\": 25,"
        + " \"y\": 175, \"width\": 400, \"height\": 100, \"size\": 60, \"elements\":"
        + " [{\"type\": \"uppercase\", \"text\": \"@string/greeting\"}]}]}");
    // The default locale is changed below; the finally block restores it so later tests run under
    // the locale they started with.
    try {
      viewer.load(source, false, WatchfaceViewer.LoadMode.DEFAULT);
      TextNode node = (TextNode) viewer.sceneRenderer.sceneTree.root.children.get(0).children.get(0);
      int before = ink(viewer);
      assertEquals("HELLO", node.text);
      assertTrue(before > 500);

      Locale.setDefault(Locale.FRENCH);
      // Idling the main looper delivers the locale broadcast; the new text is checked only after
      // the following updateTime call.
      context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
      ShadowLooper.idleMainLooper();
      viewer.updateTime(Calendar.getInstance());
      assertEquals("BONJOUR", node.text);
      // "BONJOUR" has more letters than "HELLO", so at least 200 more pixels must be inked.
      assertTrue(ink(viewer) > before + 200);
    } finally {
      Locale.setDefault(locale);
    }
  }

  /**
   * Draws one run unwrapped in a 200 px box and returns the log as a string.
   */
  String line(Paint.Align align, String text) {
    return draw(new TextRenderer(align, false), 200, new TextRun(text)).calls.toString();
  }

  @Test
  public void alignsTruncatesAndLayersEffects() {
    style.setTextSize(20);
    // The width is rounded up; centring halves with integer division, e.g. a width of 99 gives
    // (200 - 99) / 2 = 50, logged as 50.0.
    int w = (int) Math.ceil(style.measureText("Hello world"));
    assertEquals("[Hello world@0.0:FILL]", line(LEFT, "Hello world"));
    assertEquals("[Hello world@" + (float) ((200 - w) / 2) + ":FILL]", line(CENTER, "Hello world"));
    assertEquals("[Hello world@" + (float) (200 - w) + ":FILL]", line(RIGHT, "Hello world"));

    // wrap: what passes the box is cut, with "...", and later runs are dropped
    List<String> cut = draw(new TextRenderer(LEFT, true), 60,
        new TextRun("Hello world"), new TextRun("more")).calls;
    // Only one call: "more" is dropped once the first run overflows 60 px.
    assertEquals(1, cut.size());
    String shown = cut.get(0).substring(0, cut.get(0).indexOf('@'));
    assertTrue(shown, shown.startsWith("Hel") && shown.endsWith("..."));
    // The cut text, with its ellipsis, still fits inside the 60 px box.
    assertTrue(style.measureText(shown) <= 60);

    // one effect replaces the paint; several are drawn under the plain pass
    StrokeEffect stroke = new StrokeEffect(Color.RED, 3);
    // A single stroke effect draws only the stroked pass, with no plain fill after it.
    assertEquals("[Hi@0.0:STROKE]", draw(new TextRenderer(LEFT, false), 200,
        new EffectRun("Hi", Arrays.asList(stroke))).calls.toString());
    // With two effects the order is stroke, then shadowed fill, then the plain fill on top.
    assertEquals("[Hi@0.0:STROKE, Hi@0.0:FILL+shadow, Hi@0.0:FILL]",
        draw(new TextRenderer(LEFT, false), 200, new EffectRun("Hi",
            Arrays.asList(stroke, new ShadowEffect(Color.BLUE, 4)))).calls.toString());
  }

  @Test
  public void arcFollowsDirectionAndSweepAndCutsTextPastTheEnd() {
    style.setTextSize(20);
    // face angles, north up; path angles are 90 less
    PathTextRenderer top = arc(CENTER, false, CW, 300, 60);
    // Clockwise from face 300 to face 60 passes north: 60 + 60 = 120 degrees, mid at face 0, which
    // is path 0 - 90 = -90, i.e. 270.
    assertEquals(120, top.arcSweep, 0);
    assertEquals(270, top.midAngle, 0);
    PathTextRenderer ccw = arc(CENTER, false, CCW, 300, 60);
    // Counter-clockwise from 300 to 60 goes the long way through south: -240 degrees, mid at face
    // 180, path 90.
    assertEquals(-240, ccw.arcSweep, 0);
    assertEquals(90, ccw.midAngle, 0);
    PointF start = draw(top, 0, new TextRun("Steps")).pathStart;
    // Face 300 is upper left, so the path starts left of and above the centre.
    assertTrue(start.x < 100 && start.y < 100);

    // one angle: centred on it; from 3 o'clock down to 9 the text turns CCW, so it still reads
    // left to right
    Recorder canvas = null;
    // At 3 and 6 o'clock one angle gives an arc centred on it, and the renderer switches itself to
    // CCW.
    for (int angle : new int[] {90, 180}) {
      PathTextRenderer one = arc(CENTER, false, CW, angle, angle);
      canvas = draw(one, 0, new TextRun("Steps"));
      assertEquals("at " + angle, "[Steps]", canvas.calls.toString());
      assertEquals(CCW, one.direction);
    }
    // The last loop pass is face 180 (6 o'clock); drawn CCW, the text starts left of and below the
    // centre.
    assertTrue(canvas.pathStart.x < 100 && canvas.pathStart.y > 100);

    // A 60 degree arc of radius 80 is about 83.8 px, too short for "Steps today", so it is cut
    // with an ellipsis.
    String shown = draw(arc(LEFT, true, CW, 0, 60), 0, new TextRun("Steps today")).calls.get(0);
    assertTrue(shown, shown.startsWith("Ste") && shown.endsWith("..."));

    // an arc across 3 o'clock (path angle 0) is one piece: its text is neither cut at once nor
    // drawn the long way round, on a quarter circle of 126 px
    for (Paint.Align align : new Paint.Align[] {LEFT, CENTER}) {
      // Face 45 to 135 is path -45 to 45, which crosses path angle 0.
      Recorder across = draw(arc(align, true, CW, 45, 135), 0, new TextRun("Steps"));
      assertEquals("[Steps]", across.calls.toString());
      // A length under the quarter circle shows the arc was not drawn the long way round.
      assertTrue(across.pathLength < 126);
    }

    // without text bounds, one angle has no span to draw on, and the run is still done with
    TextRun run = new TextRun("Steps");
    run.applyStyle(style);
    // Null text bounds and an empty box leave a one-angle arc with nothing to span.
    arc(CENTER, false, CW, 90, 90).render(new Recorder(), style, new Rect(), null, List.of(run));
    // The run is marked clean even though no path was drawn.
    assertFalse(run.dirty);
  }
}
