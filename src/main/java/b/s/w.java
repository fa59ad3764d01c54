package b.s;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The project's small helpers.
 */
public final class w {
  private w() {
  }

  // Clamps v to the range min..max.
  public static float a(float v, float min, float max) {
    // When min is above max, min wins: a(5, 3, 0) gives 3.
    return Math.max(min, Math.min(max, v));
  }

  // Stores a long in the named SharedPreferences.
  public static void a(Context context, String prefs, String key, long value) {
    // apply updates the preferences in memory at once and writes to disk in the background.
    context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
  }

  // True for null or empty text.
  public static boolean e(CharSequence text) {
    return text == null || text.length() == 0;
  }

  // The text of every file in an asset folder, by file name; an entry that cannot be read, such as
  // a subfolder, is skipped; empty when the folder is missing.
  public static Map<String, String> a(AssetManager assets, String folder) {
    Map<String, String> files = new HashMap<>();
    try {
      String[] names = assets.list(folder);
      // AssetManager.list may return null; the result is then the empty map.
      if (names == null) return files;
      for (String name : names) {
        try (InputStream in = assets.open(folder + "/" + name)) {
          // Every file is decoded as UTF-8, whatever its contents.
          files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
          Log.w("Watch:Assets", "skipping " + folder + "/" + name + ": " + e);
        }
      }
    } catch (IOException e) {
      Log.w("Watch:Assets", "cannot read " + folder + ": " + e);
    }
    return files;
  }
}
