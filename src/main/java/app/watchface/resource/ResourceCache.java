package app.watchface.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Images from a document's assets, decoded once and kept in memory, and string resources by name.
 */
public class ResourceCache {
  /**
   * Static, so shared by every viewer and keyed by path alone. Without a sizeOf override it holds
   * 64 bitmaps whatever their size.
   */
  public static final LruCache<String, Bitmap> memoryCache = new LruCache<>(64);

  public final Context context;
  public final AssetManager assets;

  public ResourceCache(Context context, AssetManager assets) {
    this.context = context;
    this.assets = assets;
  }

  // A name such as "@string/greeting".
  public static boolean isResourceName(String text) {
    return text != null && text.startsWith("@string/");
  }

  // A drawable's bounds, else its intrinsic size.
  public static Rect boundsOf(Drawable drawable) {
    Rect bounds = drawable.getBounds();
    if (bounds.isEmpty()) {
      // A drawable with no intrinsic size reports -1 for it.
      return new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }
    // A copy, so callers may change it without moving the drawable.
    return new Rect(bounds);
  }

  // The image at path in the assets, or null when it can't be read.
  public Drawable getDrawable(String path) {
    Bitmap bitmap = memoryCache.get(path);
    if (bitmap == null) {
      try (InputStream in = assets.open(path)) {
        bitmap = BitmapFactory.decodeStream(in);
      } catch (IOException e) {
        Log.w("Watch:ResourceCache", "cannot read " + path + ": " + e);
      }
      // A failed read is not cached, so each call tries the asset again.
      if (bitmap == null) return null;
      memoryCache.put(path, bitmap);
    }
    // A new drawable on each call, wrapping the shared bitmap.
    return new BitmapDrawable(context.getResources(), bitmap);
  }

  // Resolves "@string/name" in the current default locale; unknown names are returned as given.
  public String getString(String name) {
    // The text after the first slash, so "@string/greeting" gives "greeting". With no slash,
    // indexOf gives -1 and the whole name is used.
    String resourceName = name.substring(name.indexOf('/') + 1);
    // A copy, so the context's own configuration is left unchanged.
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(Locale.getDefault());
    Resources resources = context.createConfigurationContext(configuration).getResources();
    int id = resources.getIdentifier(resourceName, "string", context.getPackageName());
    // getIdentifier returns 0 for an unknown name.
    return id != 0 ? resources.getString(id) : name;
  }
}
