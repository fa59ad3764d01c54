package app.watchface.viewer.render;

import android.graphics.drawable.Drawable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.watchface.resource.ResourceCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Bitmap fonts: each BitmapFonts/&lt;font&gt;.json maps characters to glyph image paths.
 */
public class FontLoader {
  public final Map<String, String> fonts;
  public final ResourceCache resources;
  public final Map<String, Map<Character, Drawable>> loaded = new HashMap<>();

  public FontLoader(Map<String, String> fonts, ResourceCache resources) {
    this.fonts = fonts;
    this.resources = resources;
  }

  // The glyphs of the named font, or null when there is no such font.
  public Map<Character, Drawable> getFont(String name) {
    // Misses are cached as null too; containsKey tells a cached null from a font not yet tried.
    if (loaded.containsKey(name)) return loaded.get(name);
    // Fonts are keyed by file name, so ".json" is added.
    String json = fonts.get(name + ".json");
    Map<Character, Drawable> glyphs = null;
    if (json != null) {
      try {
        JSONObject map = new JSONObject(json);
        glyphs = new HashMap<>();
        for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
          String key = keys.next();
          Drawable glyph = resources.getDrawable(map.getString(key));
          // The drawable is fetched before the key is checked. Only a key's first character is
          // used, so a later key with the same first character replaces the earlier glyph.
          if (key.isEmpty() || glyph == null) continue;
          // glyphs are drawn within their own bounds
          glyph.setBounds(0, 0, glyph.getIntrinsicWidth(), glyph.getIntrinsicHeight());
          glyphs.put(key.charAt(0), glyph);
        }
      } catch (JSONException e) {
        Log.w("Watch:FontLoader", "bad font " + name + ": " + e);
        // A parse error drops any glyphs already loaded from this file.
        glyphs = null;
      }
    }
    loaded.put(name, glyphs);
    return glyphs;
  }
}
