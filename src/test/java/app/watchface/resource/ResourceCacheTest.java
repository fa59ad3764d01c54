/*
 * Checks that ResourceCache decodes an asset image once and returns the same bitmap for a repeat
 * request, and gives null for a missing image. It also checks that drawable bounds are reported
 * and that string references resolve, falling back to the reference itself.
 */
package app.watchface.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceCacheTest {
  @Test
  public void imagesAreDecodedOnceAndMissingOnesGiveNull() {
    Context context = RuntimeEnvironment.getApplication();
    ResourceCache cache = new ResourceCache(context, context.getAssets());
    Drawable first = cache.getDrawable("images/heart.png");
    Drawable second = cache.getDrawable("images/heart.png");
    assertSame(((BitmapDrawable) first).getBitmap(), ((BitmapDrawable) second).getBitmap());
    assertNull(cache.getDrawable("images/none.png"));

    // Before setBounds, boundsOf gives the image's 60 by 60 size at the origin; afterwards it
    // gives the bounds that were set.
    assertEquals(new Rect(0, 0, 60, 60), ResourceCache.boundsOf(first));
    first.setBounds(5, 5, 15, 25);
    assertEquals(new Rect(5, 5, 15, 25), ResourceCache.boundsOf(first));

    assertEquals("Hello", cache.getString("@string/greeting"));
    // An unknown reference comes back unchanged rather than as null.
    assertEquals("@string/none", cache.getString("@string/none"));
  }
}
