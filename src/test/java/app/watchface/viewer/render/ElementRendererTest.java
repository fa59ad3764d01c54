/*
 * Checks how the viewer builds its scene tree from several scene files. Each file becomes one root
 * child, in name order, and unknown node types are skipped. A file with broken JSON is kept as an
 * empty scene, and nested groups are drawn relative to their parent. group() places a 100 square
 * at (x, x) with one coloured rect and any spliced-in children.
 */
package app.watchface.viewer.render;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.watchface.ViewerDocumentSource;
import app.watchface.WatchfaceViewer;
import watch.scene.SceneElement;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElementRendererTest {
  private static String group(String name, int x, String color, String children) {
    return "{\"type\": \"group\", \"name\": \"" + name + "\", \"x\": " + x + ", \"y\": " + x
        + ", \"width\": 100, \"height\": 100, \"children\": [{\"type\": \"shape\", \"shape\":"
        + " \"RECT\", \"color\": \"" + color + "\"}" + children + "]}";
  }

  @Test
  public void scenesBuildInNameOrderAndBadPartsAreSkipped() {
    Context context = RuntimeEnvironment.getApplication();
    WatchfaceViewer viewer = new WatchfaceViewer(context, () -> { }, null, null, null, false, null);
    ViewerDocumentSource source = new ViewerDocumentSource(context, context.getAssets(), "sample");
    Map<String, String> scenes = new HashMap<>();
    // a group inside a group draws itself, relative to its parent
    scenes.put("b.json", "{\"nodes\": [" + group("top", 100, "#FF00FF00",
        ", " + group("inner", 50, "#FF0000FF", "")) + ", {\"type\": \"unknown\"}]}");
    // Map order does not decide the tree order; a.json sorts before b.json by name.
    scenes.put("a.json", "{\"nodes\": [" + group("under", 100, "#FFFF0000", "") + "]}");
    // This JSON is cut off, yet the file still yields a scene with no children.
    scenes.put("c.json", "{\"nodes\": [");
    source.scenes = scenes;
    viewer.load(source, false, WatchfaceViewer.LoadMode.DEFAULT);

    SceneElement root = viewer.sceneRenderer.sceneTree.root;
    assertEquals(3, root.children.size());
    assertEquals("a.json", root.children.get(0).name);
    assertEquals("b.json", root.children.get(1).name);
    // b.json's unknown node is dropped, leaving only top.
    assertEquals(1, root.children.get(1).children.size());
    assertEquals(0, root.children.get(2).children.size());

    Bitmap bitmap = Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888);
    viewer.draw(new Canvas(bitmap));
    // (120, 120) is inside top (100..200) and outside inner, which sits at 150..250. Green there
    // also shows that b.json is drawn over a.json's red square at the same place.
    assertEquals(Color.GREEN, bitmap.getPixel(120, 120));
    assertEquals(Color.BLUE, bitmap.getPixel(160, 160));
  }
}
