/*
 * Renders small scenes through the viewer into bitmaps and checks pixels. The cases are canvas
 * scaling, a missing document, the round clip with ambient dimming, visibility and opacity,
 * redrawing a cached group, and debug rects and borders. Each test loads JSON boxes through
 * load(), which replaces the sample source's scenes with a single file, then draws into a square
 * bitmap. The invalidate callback passed to the viewer counts invalidations. tearDown resets the
 * static debug-rect flag so it does not carry over into later tests.
 */
package app.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.watchface.viewer.document.WatchfaceDocument;
import watch.scene.MatrixNode;
import watch.scene.Node;
import watch.scene.builder.NodeBuilder;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchfaceViewerTest {
  /**
   * Each box is a 50 by 50 group holding one red rect. Name, position, cached, visible and opacity
   * are filled in by box(), with opacity inserted as raw JSON text.
   */
  private static final String BOX = "{\"type\": \"group\", \"name\": \"%s\", \"x\": %d, \"y\": %d,"
      + " \"width\": 50, \"height\": 50, \"cached\": %b, \"visible\": %b, \"opacity\": %s,"
      + " \"children\": [{\"type\": \"shape\", \"shape\": \"RECT\", \"color\": \"#FFFF0000\"}]}";

  private Context context;
  private int invalidations;
  private WatchfaceViewer viewer;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    viewer = new WatchfaceViewer(context, () -> invalidations++, null, null, null, false, null);
  }

  @After
  public void tearDown() {
    Node.debugRectEnabled = false;
  }

  private static String box(String name, int x, int y, boolean cached, boolean visible, String opacity) {
    return String.format(BOX, name, x, y, cached, visible, opacity);
  }

  private void load(boolean ambient, String... nodes) {
    ViewerDocumentSource source = new ViewerDocumentSource(context, context.getAssets(), "sample");
    Map<String, String> scenes = new HashMap<>();
    scenes.put("a.json", "{\"nodes\": [" + String.join(",", nodes) + "]}");
    source.scenes = scenes;
    viewer.load(source, ambient, WatchfaceViewer.LoadMode.DEFAULT);
  }

  private Node node(int index) {
    // Takes the first scene under the root, which is a.json here, and indexes into its nodes.
    return (Node) viewer.sceneRenderer.sceneTree.root.children.get(0).children.get(index);
  }

  private Bitmap draw(int size) {
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    viewer.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void drawsLoadedFaceScaledToCanvas() {
    load(false, box("box", 100, 100, false, true, "1"));
    assertTrue(viewer.loaded);
    // The box covers document 100..150, so on a 450 canvas (125, 125) is red and (50, 225) is
    // background black.
    Bitmap small = draw(450);
    assertEquals(Color.RED, small.getPixel(125, 125));
    assertEquals(Color.BLACK, small.getPixel(50, 225));
    // At 900 the scale is 2: (250, 250) maps to document (125, 125) inside the box, and (160, 250)
    // maps to (80, 125) to its left.
    Bitmap large = draw(900);
    assertEquals(Color.RED, large.getPixel(250, 250));
    assertEquals(Color.BLACK, large.getPixel(160, 250));
  }

  @Test
  public void documentWithoutFileIsNotLoadedAndNotDrawn() {
    ViewerDocumentSource missing = new ViewerDocumentSource(context, context.getAssets(), "none");
    assertFalse(missing.valid);
    viewer.load(missing, false, WatchfaceViewer.LoadMode.DEFAULT);
    assertFalse(viewer.loaded);
    // A failed load draws nothing, so the bitmap stays transparent, and a tap on it does not
    // throw.
    assertEquals(Color.TRANSPARENT, draw(450).getPixel(225, 225));
    viewer.handleTap(WatchfaceViewer.TouchType.TAP, 225, 225);
  }

  @Test
  public void roundFaceIsClippedAndAmbientIsDimmed() {
    load(true, "{\"type\": \"group\", \"width\": 450, \"height\": 450, \"children\": [{\"type\":"
        + " \"shape\", \"shape\": \"RECT\", \"color\": \"#FFFFFFFF\"}]}");
    Bitmap bitmap = draw(450);
    // (5, 5) lies outside the circle inscribed in the 450 face, so the round clip leaves it
    // transparent.
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5));
    int dimmed = bitmap.getPixel(225, 225);
    // In ambient mode, white comes out with red between 200 and 230 rather than 255.
    assertTrue(Color.red(dimmed) > 200 && Color.red(dimmed) < 230);
  }

  @Test
  public void invisibleNodesAreSkippedAndOpacityApplies() {
    load(false, box("hidden", 0, 200, false, false, "1"), box("half", 200, 200, true, true, "0.5"));
    Bitmap bitmap = draw(450);
    // The hidden box at 0..50 leaves black background. The visible box at opacity 0.5 over black
    // gives red near 127.
    assertEquals(Color.BLACK, bitmap.getPixel(25, 225));
    int half = bitmap.getPixel(225, 225);
    assertTrue(Color.red(half) > 120 && Color.red(half) < 135);
  }

  @Test
  public void cachedGroupIsRedrawnWhenAChildChanges() {
    load(false, box("cached", 100, 100, true, true, "1"));
    assertEquals(Color.RED, draw(450).getPixel(125, 125));
    MatrixNode group = (MatrixNode) node(0);
    NodeBuilder shape = (NodeBuilder) group.children.get(0);
    shape.property.color = Color.GREEN;
    // Changing a child's colour without notifying anyone leaves the cached picture red.
    assertEquals(Color.RED, draw(450).getPixel(125, 125));
    int before = invalidations;
    // notifyParent makes the viewer invalidate, and the next draw picks up green.
    shape.notifyParent();
    assertTrue(invalidations > before);
    assertEquals(Color.GREEN, draw(450).getPixel(125, 125));
  }

  @Test
  public void debugRectsAndBorderAreDrawn() {
    load(false, box("box", 100, 100, false, true, "1"));
    int before = invalidations;
    viewer.setDebugRectEnabled(true);
    // Turning debug rects on invalidates exactly once.
    assertEquals(before + 1, invalidations);
    Bitmap bitmap = draw(450);
    // (100, 125) is on the box's left edge, where the debug rect is drawn over the red.
    assertNotEquals(Color.RED, bitmap.getPixel(100, 125));
    assertEquals(Color.RED, bitmap.getPixel(125, 125));

    Bitmap border = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(border);
    viewer.drawBorder(canvas, new Rect(0, 0, 100, 100), Color.BLUE, WatchfaceDocument.ClipShape.CIRCLE);
    // A circle border in a 100 square reaches (50, 3) at its top but not the corner (3, 3). The
    // rounded rectangle then covers the middle of the left edge.
    assertEquals(Color.BLUE, border.getPixel(50, 3));
    assertEquals(Color.TRANSPARENT, border.getPixel(3, 3));
    viewer.drawBorder(canvas, new Rect(0, 0, 100, 100), Color.GREEN,
        WatchfaceDocument.ClipShape.ROUNDED_RECTANGLE);
    assertEquals(Color.GREEN, border.getPixel(3, 50));
  }
}
