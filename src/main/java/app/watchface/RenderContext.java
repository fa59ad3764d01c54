/*
 * Gathers what the parts of one viewer share: host hooks fixed by the constructor, public slots
 * (data manager, resources, fonts, runtime) that others fill in afterwards, a registry of named
 * tap handlers and a list of suspend listeners. setRunning is the one method here that starts or
 * pauses the scene runtime and tells those listeners.
 */
package app.watchface;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import app.watchface.data.DataManager;
import app.watchface.resource.ResourceCache;
import app.watchface.viewer.data.SettingsKeys;
import app.watchface.viewer.render.FontLoader;
import app.watchface.viewer.render.OverlayRenderer;
import app.watchface.viewer.scene.runtime.SceneRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * State shared by the parts of one viewer: the host's callbacks, data, resources and runtime.
 */
public class RenderContext {
  public enum RenderMode {
    DEFAULT,
    AMBIENT,
    EDITOR
  }

  /**
   * Named handlers that scene nodes run by name, for example on a tap.
   */
  public static class Actions {
    /**
     * One handler per name; registering the same name again replaces the earlier handler.
     */
    public final Map<String, Consumer<TouchEventType>> handlers = new HashMap<>();

    public void register(String name, Consumer<TouchEventType> handler) {
      handlers.put(name, handler);
    }

    // A name with no handler registered runs nothing.
    public void run(String name, TouchEventType type) {
      Consumer<TouchEventType> handler = handlers.get(name);
      if (handler != null) handler.accept(type);
    }
  }

  public final Context context;
  public final RenderMode mode;
  public final ViewerListener listener;
  public final PermissionRequester permissionRequester;
  public DataManager dataManager;
  /**
   * Starts as a default SettingsKeys; DataManager.addSettingsSource replaces it with the host's
   * object.
   */
  public SettingsKeys settings = new SettingsKeys();
  public ResourceCache resourceCache;
  public FontLoader fontLoader;
  public JSONObject info;
  public OverlayRenderer overlayRenderer;
  public SceneRuntime sceneRuntime;
  public boolean dimOverlay;
  public final List<Consumer<Boolean>> suspendListeners = new ArrayList<>();
  public final Actions actions = new Actions();

  public RenderContext(
      Context context,
      ViewerListener listener,
      RenderMode mode,
      PermissionRequester permissionRequester) {
    this.context = context;
    this.listener = listener;
    this.mode = mode;
    this.permissionRequester = permissionRequester;
  }

  /**
   * Every permission must be granted; an empty array passes.
   */
  public boolean hasPermissions(String[] permissions) {
    for (String permission : permissions) {
      if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  // Starts or pauses the scene's animations and tells the suspend listeners the opposite.
  public void setRunning(boolean running) {
    if (sceneRuntime != null) {
      if (running) {
        sceneRuntime.start();
      } else {
        sceneRuntime.pause();
      }
    }
    // Walks a copy, so a listener may add or remove listeners while being told; setRunning(false)
    // passes true to each. With a null runtime, only the listeners are told.
    for (Consumer<Boolean> suspendListener : new ArrayList<>(suspendListeners)) {
      suspendListener.accept(!running);
    }
  }
}
