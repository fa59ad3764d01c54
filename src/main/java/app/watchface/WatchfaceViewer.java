/*
 * Hosts a watch face. The constructor wires a DataManager to the given data, time and settings
 * sources and to a RenderContext. load builds the document's scene renderer and reloads every
 * provider. draw paints the scene scaled to the canvas, and handleTap maps canvas touches back
 * into document coordinates; both do nothing until a load has set loaded. updateTime pushes the
 * current time into the data store, refreshes the moon phase state and flushes pending data
 * changes, while pause, resume and destroy pass lifecycle calls to every provider and the store.
 */
package app.watchface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.os.Trace;
import android.util.Log;

import b.s.w;

import app.watchface.data.DataKey;
import app.watchface.data.DataKeyFactory;
import app.watchface.data.DataManager;
import app.watchface.viewer.data.DataProvider;
import app.watchface.data.DataRequest;
import app.watchface.viewer.data.DataSource;
import app.watchface.viewer.data.DataStore;
import app.watchface.viewer.data.SettingsKeys;
import app.watchface.viewer.data.TimeSource;
import app.watchface.viewer.data.astronomy.MoonPhaseCalculator;
import app.watchface.viewer.document.WatchfaceDocument;
import app.watchface.viewer.render.ElementRenderer;
import app.watchface.viewer.render.FontLoader;
import app.watchface.viewer.render.OverlayRenderer;
import app.watchface.resource.ResourceCache;
import watch.scene.Node;
import watch.scene.Renderer;
import watch.scene.SceneAction;
import watch.scene.SceneElement;
import app.watchface.viewer.scene.runtime.SceneRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

// view used to display watch faces
public class WatchfaceViewer {

  // how a document's resources are loaded
  public enum LoadMode {
    DEFAULT,
    ON_DEMAND,
  }

  public Context context;

  public TimeSource timeSource;
  public DataSource dataSource;

  // size of the canvas the watch face was last scaled to
  public float viewWidth = 0;
  public float viewHeight = 0;

  /**
   * Set from the ambientMode argument of each load, which also passes the flag on to the
   * DataManager.
   */
  public boolean ambient;
  /**
   * Chooses in draw whether the canvas is cleared to transparent or filled with black before the
   * scene is painted.
   */
  public boolean clearBackground;

  /**
   * Built in the constructor and stored back on the render context as well, so both share one
   * DataManager.
   */
  public DataManager dataManager;

  // indicates whether document has been successfully loaded
  public boolean loaded = false;

  /**
   * Render context shared with the DataManager and the renderers; each load sets its resource
   * cache, font loader and info.
   */
  public RenderContext viewer;

  // listener used to notify registered for various watchface events
  public ViewerListener listener;

  /**
   * Created anew by each load from the source's scenes at the document's size; draw and handleTap
   * walk its scene tree.
   */
  public ElementRenderer sceneRenderer;

  // watchface document associated with this watchface
  public WatchfaceDocument document;

  /**
   * Canvas-to-document ratios set by draw when the canvas size changes and reset to 1 by load;
   * handleTap divides by them.
   */
  public float scaleX = 1;
  public float scaleY = 1;
  /**
   * Public touch kinds, each mapped by handleTap onto a TouchEventType value.
   */
  public enum TouchType {
    PRESS,
    RELEASE,
    TAP,
    DOUBLE_TAP
  }

  public WatchfaceViewer(
      Context context,
      ViewerListener listener,
      SettingsKeys settings,
      DataSource dataSource,
      TimeSource timeSource,
      boolean editor,
      PermissionRequester permissionRequester) {
    this.viewer = new RenderContext(
        context,
        listener,
        editor
            ? RenderContext.RenderMode.EDITOR
            : ambient ? RenderContext.RenderMode.AMBIENT : RenderContext.RenderMode.DEFAULT,
        permissionRequester
    );
    dataManager = new DataManager(viewer);
    this.context = context;
    this.listener = listener;
    this.timeSource = timeSource;
    this.dataSource = dataSource;
    if (this.dataSource != null) dataManager.addDataSource(this.dataSource);

    if (viewer.mode != RenderContext.RenderMode.EDITOR) {
      DataRequest timezoneRequest = DataKeyFactory.forKey(DataKey.TIMEZONE);
      // When the timezone data changes and the calendar's zone no longer matches the system
      // default, the calendar moves to the default zone and is set to now before updateTime pushes
      // it out; the calendar field's initializer runs before this constructor body, so it is not
      // null here.
      dataManager.getProvider(timezoneRequest).addListener(timezoneRequest, (d, t) -> {
        if (!calendar.getTimeZone().equals(TimeZone.getDefault())) {
          calendar.setTimeZone(TimeZone.getDefault());
          calendar.setTimeInMillis(System.currentTimeMillis());
          updateTime(calendar);
        }
      });
    }
    if (timeSource != null) {
      dataManager.addTimeSource(timeSource);
    }

    if (settings != null) {
      dataManager.addSettingsSource(settings);
      DataRequest lockedRequest = new DataRequest(SettingsKeys.SettingKey.IS_DEVICE_LOCKED.key);
      dataManager
          .getProvider(lockedRequest)
          .addListener(
              lockedRequest,
              (d, t) -> dataManager.setDeviceLocked(t.asBoolean()));
      // Reads the current value directly, so the DataManager starts with the right locked state
      // without waiting for a listener call.
      dataManager.setDeviceLocked(settings.get(lockedRequest).asBoolean());

      DataRequest hiddenRequest = new DataRequest(SettingsKeys.SettingKey.HIDE_INFORMATION.key);
      dataManager
          .getProvider(hiddenRequest)
          .addListener(
              hiddenRequest,
              (d, t) -> dataManager.setInformationHidden(t.asBoolean()));

      // Seeds the hide-information state in the same way as the locked state.
      dataManager.setInformationHidden(settings.get(hiddenRequest).asBoolean());
    }
    viewer.dataManager = dataManager;
  }

  /**
   * Sources and the store are torn down first; the scene runtime is only shut down when a document
   * was loaded, while the resource memory cache is evicted in every case.
   */
  public void destroy() {
    for (DataProvider provider : dataManager.providers.values()) {
      provider.destroy();
    }
    dataManager.store.destroy();
    if (loaded) {
      SceneRuntime runtime = viewer.sceneRuntime;
      runtime.session.close();
      runtime.entries.clear();
      runtime.session = null;
      runtime.started = false;
      viewer.setRunning(false);
    }
    ResourceCache.memoryCache.evictAll();
  }

  /**
   * Stops every provider and the store; the render context is only stopped when a document is
   * loaded. load also calls this before it replaces a loaded document.
   */
  public void pause() {
    Log.i("Watch:Viewer", "pause");
    for (DataProvider provider : dataManager.providers.values()) {
      provider.pause();
    }
    dataManager.store.pause();
    if (loaded) {
      viewer.setRunning(false);
    }
  }

  public void resume() {
    Log.i("Watch:Viewer", "resume");
    for (DataProvider provider : dataManager.providers.values()) {
      provider.resume();
    }
    dataManager.store.resume();
    if (loaded) {
      viewer.setRunning(true);
    }
  }

  /**
   * Refreshes the store only when the flag actually changes, so repeated calls with the same value
   * do nothing.
   */
  public void setDummyEnabled(boolean enabled) {
    DataStore store = dataManager.store;
    if (store.dummyEnabled != enabled) {
      store.dummyEnabled = enabled;
      store.refresh();
    }
  }

  /**
   * Kept in step with the system timezone by the listener that the constructor installs.
   */
  public Calendar calendar = Calendar.getInstance();
  // draws the watch face to the supplied canvas.
  public void draw(Canvas canvas) {
    if (!loaded) return;

    // Rescales every renderer only when the canvas size differs from the last one; a 400x400
    // document on a 450x450 canvas gives scaleX = scaleY = 1.125.
    if (viewWidth != canvas.getWidth() || viewHeight != canvas.getHeight()) {
      viewWidth = canvas.getWidth();
      viewHeight = canvas.getHeight();
      scaleX = viewWidth / document.width;
      scaleY = viewHeight / document.height;
      for (Renderer renderer : sceneRenderer.renderers) {
        renderer.getTransform().setScale(scaleX, scaleY);
      }
    }
    // The clip circle is centred on the scaled document and its radius is half the scaled height;
    // in the example above that is a centre of (225, 225) and a radius of 225.
    if (!document.rectangular && document.shape == WatchfaceDocument.ClipShape.CIRCLE) {
      Path clipPath = new Path();
      float centerX = (document.width * scaleX) / 2;
      float centerY = (document.height * scaleY) / 2;
      clipPath.addCircle(centerX, centerY, (document.height * scaleY) / 2, Path.Direction.CCW);
      canvas.clipPath(clipPath);
    }
    if (clearBackground) {
      // The CLEAR mode wipes pixels to transparent rather than painting a colour.
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    } else {
      canvas.drawColor(Color.BLACK);
    }
    // Visits the scene tree from the root, drawing each node and then running its afterDraw step.
    sceneRenderer.sceneTree.root.visit(
        e -> Renderer.drawNode(
            canvas,
            e),
            SceneElement::afterDraw);
    // Lays 15% black over the finished frame when the render context asks for dimming.
    if (viewer.dimOverlay) {
      canvas.drawColor(Color.valueOf(0, 0, 0, 0.15f).toArgb(), PorterDuff.Mode.SRC_OVER);
    }
  }

  // handles a touch event at the given canvas position
  public void handleTap(TouchType touchType, float xPosition, float yPosition) {
    if (!loaded) return;
    TouchEventType eventType = null;
    switch (touchType) {
      case PRESS:
        eventType = TouchEventType.TOUCH_PRESS;
        break;
      case RELEASE:
        eventType = TouchEventType.TOUCH_RELEASE;
        break;
      case TAP:
        eventType = TouchEventType.TAP;
        break;
      case DOUBLE_TAP:
        eventType = TouchEventType.DOUBLE_TAP;
        break;
      default:
        eventType = TouchEventType.NONE;
    }
    // Converts canvas coordinates to document coordinates and truncates them; with scale 1.125, a
    // tap at (225, 225) becomes (200, 200).
    int x = (int) (xPosition / this.scaleX);
    int y = (int) (yPosition / this.scaleY);
    Node node = sceneRenderer.sceneTree.root;
    // Cleared before each dispatch so the handled state of an earlier event does not carry over.
    node.touchHandled = false;
    // eventType is reassigned in the switch, so the lambda captures this final copy instead.
    TouchEventType t = eventType;
    SceneAction touchAction = (e, m) -> node.handleTouch(x, y, t, e, m);
    Stack<Matrix> matrices = new Stack<>();
    // The stack starts with an identity matrix for the root; dispatch receives it together with
    // the touch action and finishTouch.
    matrices.push(new Matrix());
    node.dispatch(touchAction, e -> node.finishTouch(e), matrices);
  }

  // loads document into view.
  public void load(ViewerDocumentSource source,
      boolean ambientMode,
      WatchfaceViewer.LoadMode loadMode) {
    // Every return path ends the trace section begun here, so the begin and end calls stay paired.
    Trace.beginSection(WatchfaceViewer.class.getSimpleName() + "::" + "load");
    if (!source.valid) {
      Log.w("Watch:Viewer", "load: document isn't valid");
      Trace.endSection();
      return;
    }
    if (loaded) {
      pause();
    }
    long startTime = System.currentTimeMillis();
    this.ambient = ambientMode;
    viewer.resourceCache = source.resourceCache;
    // Fonts, and scenes below, are read from the source's assets only when missing and are then
    // kept on the source for later loads.
    if (source.fonts == null) source.fonts = w.a(source.assets, "BitmapFonts");
    viewer.fontLoader = new FontLoader(source.fonts, source.resourceCache);
    viewer.info = source.info;
    document = source.getDocument();
    // The view size is reset to the document size, with the scale that goes with it, which forces
    // the next draw to rescale when the canvas differs.
    this.viewWidth = document.width;
    this.viewHeight = document.height;
    this.scaleX = this.scaleY = 1;
    // The overlay renderer is only created when an external data or time source exists and the
    // source lists required packages.
    if (this.dataSource != null || this.timeSource != null) {
      if (source.getRequiredPackages().size() > 0) {
        viewer.overlayRenderer = new OverlayRenderer(viewer);
      }
    }
    if (source.scenes == null) source.scenes = w.a(source.assets, "Scene");
    sceneRenderer = new ElementRenderer(viewer, source.scenes, document.width, document.height);

    // Providers and the store reload only after the new scene renderer exists, and then receive
    // the ambient flag.
    for (DataProvider provider : dataManager.providers.values()) {
      provider.reload();
    }
    dataManager.store.reload();
    dataManager.setAmbient(ambientMode);
    if (ambientMode) {
      updateTime(Calendar.getInstance());
    }
    // Set only once everything above is ready; the listener is then asked to redraw.
    this.loaded = true;
    listener.invalidate();
    Log.i(
        "Watch:Viewer",
        String.format(
            "loading time(%s): %d", source.name, System.currentTimeMillis() - startTime));
    Trace.endSection();
  }

  // update times associated with watchface. Calling this updates the times being presented through
  // various watchface elements.
  public void updateTime(Calendar now) {
    if (dataManager == null) return;
    if (timeSource != null) {
      // The external time source gets the same instant, in milliseconds.
      timeSource.setTime(now.getTimeInMillis(), false);
    }

    dataManager.currentTime = now;
    DataStore store = dataManager.store;
    store.timeProvider.setTime(now);
    MoonPhaseCalculator moonPhase = store.moonPhase;
    double seconds = store.timeProvider.getEpochSeconds();
    moonPhaseUpdate:
    if (moonPhase.isEnabled()) {
      int phaseIndex = 2;
      if (!(seconds < moonPhase.phaseTimes[0]) && !(seconds > moonPhase.phaseTimes[4])) {
        double lastUpdate = moonPhase.lastUpdate;
        // recalculated at most every ten minutes within the current cycle
        if (seconds > lastUpdate && seconds < lastUpdate + 600.0) {
          break moonPhaseUpdate;
        }
      } else {
        Log.i("Watch:Moonphase", "update moon phase value");
        // approximate number of lunations since 2000
        double lunation = (seconds / 86400.0 - 10958.0) / 36525.0 * 1236.85;
        // Fills the table forward from this new moon when it has already passed, and otherwise
        // backward with it as the last entry.
        double newMoon = moonPhase.computePhaseTime(lunation, 0, 1);
        if (newMoon < seconds) {
          moonPhase.phaseTimes[0] = newMoon;
          moonPhase.phaseTimes[1] = moonPhase.computePhaseTime(lunation, 1, 1);
          moonPhase.phaseTimes[2] = moonPhase.computePhaseTime(lunation, 2, 1);
          moonPhase.phaseTimes[3] = moonPhase.computePhaseTime(lunation, 3, 1);
          moonPhase.phaseTimes[4] = moonPhase.computePhaseTime(lunation, 4, 1);
        } else {
          moonPhase.phaseTimes[4] = newMoon;
          moonPhase.phaseTimes[3] = moonPhase.computePhaseTime(lunation, 1, -1);
          moonPhase.phaseTimes[2] = moonPhase.computePhaseTime(lunation, 2, -1);
          moonPhase.phaseTimes[1] = moonPhase.computePhaseTime(lunation, 3, -1);
          moonPhase.phaseTimes[0] = moonPhase.computePhaseTime(lunation, 4, -1);
        }
      }
      // MOONPHASE_POSITION is reported on every pass through here, while the type keys are added
      // only when the phase type changes.
      List<DataKey> changed = new ArrayList<>();
      changed.add(DataKey.MOONPHASE_POSITION);
      moonPhase.lastUpdate = seconds;
      double[] times = moonPhase.phaseTimes;
      // Picks the bracket of phase times that holds now; phaseIndex counts completed quarters, and
      // the default of 2 serves the third bracket.
      double rangeStart;
      double rangeEnd;
      if (!(seconds < times[0])) {
        if (seconds < times[1]) {
          rangeStart = times[0];
          rangeEnd = times[1];
          phaseIndex = 0;
        } else if (seconds < times[2]) {
          rangeStart = times[1];
          rangeEnd = times[2];
          phaseIndex = 1;
        } else if (seconds < times[3]) {
          rangeStart = times[2];
          rangeEnd = times[3];
        } else if (seconds < times[4]) {
          rangeStart = times[3];
          rangeEnd = times[4];
          phaseIndex = 3;
        } else {
          Log.e("Watch:Moonphase", "Moonphase timestamp value is error!!");
          // Past the last time, the bracket is extended forward by the first quarter's length and
          // treated as index 0.
          rangeStart = times[4];
          rangeEnd = times[4] + times[1] - times[0];
          phaseIndex = 0;
        }
      } else {
        Log.e("Watch:Moonphase", "Moonphase timestamp value is error!!");
        // Before the first time, a bracket of the last quarter's length that ends at times[0] is
        // used, with index 3.
        rangeStart = times[0] - times[4] + times[3];
        rangeEnd = times[0];
        phaseIndex = 3;
      }
      // moon age in days, each quarter spans seven days
      double age = (seconds - rangeStart) / (rangeEnd - rangeStart) * 7.0 + phaseIndex * 7.0;
      String phaseName;
      int phaseType;
      // New Moon, the quarters and Full Moon each get a one-day window around ages 0, 7, 14 and
      // 21, with crescents and gibbous phases in between; ages of 27.5 and above wrap to New Moon.
      if (!(age < 0.5)) {
        if (age < 6.5) {
          phaseName = "Evening Crescent";
          phaseType = 1;
        } else if (age < 7.5) {
          phaseName = "First Quarter";
          phaseType = 2;
        } else if (age < 13.5) {
          phaseName = "Waxing Gibbous";
          phaseType = 3;
        } else if (!(age < 14.5)) {
          if (age < 20.5) {
            phaseType = 5;
            phaseName = "Waning Gibbous";
          } else if (age < 21.5) {
            phaseType = 6;
            phaseName = "Last Quarter";
          } else if (age < 27.5) {
            phaseType = 7;
            phaseName = "Morning Crescent";
          } else {
            phaseName = "New Moon";
            phaseType = 0;
          }
        } else {
          phaseName = "Full Moon";
          phaseType = 4;
        }
      } else {
        phaseName = "New Moon";
        phaseType = 0;
      }
      moonPhase.age = age;
      // Age is stored every time, but the name and type, and their keys, change only when the
      // phase type differs.
      if (moonPhase.phaseType != phaseType) {
        moonPhase.phaseName = phaseName;
        moonPhase.phaseType = phaseType;
        changed.add(DataKey.MOONPHASE_TYPE);
        changed.add(DataKey.MOONPHASE_TYPE_STRING);
      }
      moonPhase.listener.onModelChanged(changed);
    }

    // Pending data changes are flushed only while the store is active, providers first and then
    // the store.
    if (store.active && store.hasPendingChanges) {
      Log.i("Watch:DataManager", "flush pending changes");
      for (DataProvider provider : dataManager.providers.values()) {
        provider.flushChanges();
      }
      store.flushChanges();
    }
  }

  // draws border used to indicate where mask is
  public void drawBorder(
      Canvas canvas, Rect screenBounds, int color, WatchfaceDocument.ClipShape shape) {
    Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setColor(color);
    borderPaint.setStrokeWidth(5);

    int width = screenBounds.width();
    int height = screenBounds.height();

    if (shape == WatchfaceDocument.ClipShape.CIRCLE) {
      // Subtracting the 5-pixel stroke keeps the stroke inside the bounds; a width of 400 gives a
      // radius of 197.5.
      float radius = (width - 5.0f) / 2.0f;
      canvas.drawCircle(width / 2.0f, height / 2.0f, radius, borderPaint);
    } else {
      // Corners take a fifth of the shorter side, which is 80 for 400x400, and the half-stroke
      // inset keeps the stroke's outer edge on the bounds.
      float cornerRadius = Math.min(width, height) / 5.0f;
      RectF rect = new RectF(screenBounds);
      rect.inset(2.5f, 2.5f);
      canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
    }
  }

  public void setDebugRectEnabled(boolean show) {
    // The static flag is shared by all Node instances, and a redraw is requested when a listener
    // is set.
    Node.debugRectEnabled = show;
    if (listener != null) listener.invalidate();
  }
}
