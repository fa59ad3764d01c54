/*
 * Tests how the elements of a text node in a scene JSON turn into runs on a TextNode, and how
 * those runs draw. Each test calls load, which reuses one Robolectric-backed WatchfaceViewer,
 * gives it a fresh one-node scene and returns the parsed node. The tests check runs, text and
 * bounds on the node. Glyph placement is checked by drawing the whole face and comparing one pixel
 * with the glyph's asset bitmap.
 */
package watch.text.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.watchface.ViewerDocumentSource;
import app.watchface.WatchfaceViewer;
import watch.scene.TextNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextElementTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final WatchfaceViewer viewer =
      new WatchfaceViewer(context, () -> {}, null, null, null, false, null);

  // Loads a face with one text node at 125, 200, 200 x 50 and returns it.
  private TextNode load(String text) {
    // A new source is made on each call, and its scenes map is replaced, so each load shows only
    // this one node; the caller's JSON fragment is spliced into the node's fields.
    ViewerDocumentSource source = new ViewerDocumentSource(context, context.getAssets(), "sample");
    source.scenes = Collections.singletonMap("t.json", "{\"nodes\": [{\"type\": \"text\", \"x\": 125,"
        + " \"y\": 200, \"width\": 200, \"height\": 50, " + text + "}]}");
    viewer.load(source, false, WatchfaceViewer.LoadMode.DEFAULT);
    // The node sits two levels down: the first child of the root's first child.
    return (TextNode) viewer.sceneRenderer.sceneTree.root.children.get(0).children.get(0);
  }

  @Test
  public void bitmapFontTurnsRunsIntoGlyphImages() throws Exception {
    // Uppercasing gives "1A2" and "AB"; the second run has no glyph at all, so only one line
    // survives.
    TextNode node = load("\"font\": \"digits\", \"elements\": [{\"type\": \"uppercase\", \"text\":"
        + " \"1a2\"}, {\"type\": \"uppercase\", \"text\": \"ab\"}]");
    // characters without a glyph are left out, and a run with none is dropped
    assertEquals(1, node.lines.size());
    DrawableRun run = (DrawableRun) node.lines.get(0);
    assertEquals("1A2", run.text);
    // Only "1" and "2" have glyphs here, so two drawables cover the three characters.
    assertEquals(2, run.drawables.size());
    // The two glyphs span 40 px, which is why the box leaves (200 - 40) / 2 = 80 px on the left
    // below.
    assertEquals(40, node.bounds.width());

    Bitmap face = Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888);
    viewer.draw(new Canvas(face));
    Bitmap one = BitmapFactory.decodeStream(context.getAssets().open("BitmapFonts/digits/1.png"));
    // centred in the box: the first glyph from x 125 + 80, y 200 + 9
    assertEquals(one.getPixel(10, 16), face.getPixel(215, 225));

    // an unknown font leaves plain text
    node = load("\"font\": \"none\", \"elements\": [{\"type\": \"uppercase\", \"text\": \"12\"}]");
    // With no such font the run is not converted to glyph images.
    assertFalse(node.lines.get(0) instanceof DrawableRun);
  }

  @Test
  public void underlineFlagsItsChildrenRuns() {
    // The underline element's child run comes before its own text, so the node reads "BaC".
    TextNode node = load("\"elements\": [{\"type\": \"underline\", \"text\": \"a\", \"elements\":"
        + " [{\"type\": \"uppercase\", \"text\": \"b\"}]}, {\"type\": \"uppercase\", \"text\": \"c\"}]");
    assertEquals("BaC", node.text);
    // Only the child run "B" carries the flag; the element's own "a" and the sibling "C" do not.
    assertTrue(underlined(node.lines.get(0)));
    assertFalse(underlined(node.lines.get(1)));
    assertFalse(underlined(node.lines.get(2)));
  }

  /**
   * Reads the underline bit straight from the run's paint flags.
   */
  private static boolean underlined(TextRun run) {
    return (run.style.getFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0;
  }
}
