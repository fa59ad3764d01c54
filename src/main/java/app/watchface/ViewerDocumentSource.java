/*
 * Reads a face's JSON document from the assets once, at construction, and exposes its info object,
 * the document's size and shape, and its required package names. A missing or unparsable file is
 * logged, and the only result is that valid stays false.
 */
package app.watchface;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.watchface.resource.ResourceCache;
import app.watchface.viewer.document.WatchfaceDocument;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A watch face in a host's assets: the document &lt;name&gt;.json at the root, fonts in
 * BitmapFonts/ and scene files in Scene/.
 */
public class ViewerDocumentSource {
  public final String name;
  public final AssetManager assets;
  public boolean valid;
  public final ResourceCache resourceCache;
  // file name to text; read from the assets at load when not set
  public Map<String, String> fonts;
  public Map<String, String> scenes;
  public JSONObject info;
  public JSONObject json;

  /**
   * The resource cache is made before the read, so it exists even when the source is invalid.
   */
  public ViewerDocumentSource(Context context, AssetManager assets, String name) {
    this.name = name;
    this.assets = assets;
    this.resourceCache = new ResourceCache(context, assets);
    try (InputStream in = assets.open(name + ".json")) {
      json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      info = json.optJSONObject("info");
      valid = true;
    } catch (IOException | JSONException e) {
      Log.w("Watch:Document", "cannot read " + name + ": " + e);
      valid = false;
    }
  }

  /**
   * A missing width or height gives 0, a missing rectangular gives false and a missing shape gives
   * CIRCLE; a shape not in ClipShape makes valueOf throw. Both readers need json, which is null on
   * an invalid source.
   */
  public WatchfaceDocument getDocument() {
    return new WatchfaceDocument(
        json.optInt("width"),
        json.optInt("height"),
        json.optBoolean("rectangular"),
        WatchfaceDocument.ClipShape.valueOf(json.optString("shape", "CIRCLE")));
  }

  public List<String> getRequiredPackages() {
    List<String> packages = new ArrayList<>();
    JSONArray required = json.optJSONArray("requiredPackages");
    // An absent array yields an empty list.
    for (int i = 0; required != null && i < required.length(); i++) {
      packages.add(required.optString(i));
    }
    return packages;
  }
}
