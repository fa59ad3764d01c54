package app.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchfaceViewerTest {
  private Context context;
  private int invalidations;
  private WatchfaceViewer viewer;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    viewer = new WatchfaceViewer(context, () -> invalidations++, null, null, null, false, null);
  }

  private ViewerDocumentSource face(String scene) {
    ViewerDocumentSource source = new ViewerDocumentSource(context, context.getAssets(), "sample");
    Map<String, String> scenes = new HashMap<>();
    scenes.put("a.json", scene);
    source.scenes = scenes;
    return source;
  }

  private Bitmap draw(int size) {
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    viewer.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void drawsLoadedFaceScaledToCanvas() {
    viewer.load(face("{\"nodes\": [{\"type\": \"group\", \"name\": \"box\", \"x\": 100, \"y\": 100,"
        + " \"width\": 50, \"height\": 50, \"children\": [{\"type\": \"shape\", \"shape\": \"RECT\","
        + " \"color\": \"#FFFF0000\"}]}]}"), false, WatchfaceViewer.LoadMode.DEFAULT);
    assertTrue(viewer.loaded);
    Bitmap small = draw(450);
    assertEquals(Color.RED, small.getPixel(125, 125));
    assertEquals(Color.BLACK, small.getPixel(50, 225));
    Bitmap large = draw(900);
    assertEquals(Color.RED, large.getPixel(250, 250));
    assertEquals(Color.BLACK, large.getPixel(160, 250));
  }
}
