package app.watchface.viewer.data;

import app.watchface.RenderContext;
import app.watchface.data.DataCallback;
import app.watchface.data.DataKey;
import app.watchface.data.DataRequest;
import app.watchface.data.DataValue;
import app.watchface.viewer.data.astronomy.MoonPhaseCalculator;
import watchface.model.BatteryModel;
import watchface.model.HealthModel;
import watchface.model.LanguageModel;
import watchface.model.ModelListener;
import watchface.model.TimeModel;
import watchface.model.WatchModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The provider for DataKey requests: each key is answered by the model whose key range holds it,
 * and the store is every model's listener.
 */
public class DataStore extends DataProvider implements ModelListener {
  public final RenderContext context;
  // set by any provider's change; the viewer then flushes every provider
  public boolean hasPendingChanges;
  // while set, every key is answered with an empty placeholder value
  public boolean dummyEnabled;

  public final List<WatchModel> models;
  public final BatteryModel battery;
  public final HealthModel health;
  public final MoonPhaseCalculator moonPhase;
  public final TimeModel timeProvider;
  public final LanguageModel language;

  public DataStore(RenderContext context) {
    // No source. store points at this object, because this cannot be passed to super.
    super(null, null);
    store = this;
    this.context = context;
    battery = new BatteryModel(context.context, this);
    health = new HealthModel(context, this);
    moonPhase = new MoonPhaseCalculator(context.context, this);
    timeProvider = new TimeModel(context.context, this);
    language = new LanguageModel(context.context, this);
    // Order matters: modelFor returns the first model whose range holds the key.
    models = new ArrayList<>(Arrays.asList(battery, health, moonPhase, timeProvider, language));
  }

  // The model whose getBaseType..getMaxType range holds the key, or null.
  public WatchModel modelFor(DataKey key) {
    for (WatchModel model : models) {
      // Ranges are inclusive by ordinal, so DataKey's declaration order decides which model
      // answers a key.
      if (model.getBaseType().ordinal() <= key.ordinal()
          && key.ordinal() <= model.getMaxType().ordinal()) {
        return model;
      }
    }
    return null;
  }

  // Requests that name no DataKey are listened to but connect no model.
  @Override
  public void addListener(DataRequest request, DataCallback callback) {
    super.addListener(request, callback);
    DataKey key = keyOf(request);
    if (key == null) return;
    WatchModel model = modelFor(key);
    if (model != null) {
      // connect is called on every addListener, including a second listener for the same key.
      model.connect(key);
    }
  }

  @Override
  public DataValue getValue(DataRequest request) {
    // Checked before any model is asked.
    if (dummyEnabled) return new DataValue("");
    DataKey key = keyOf(request);
    WatchModel model = key != null ? modelFor(key) : null;
    DataValue value = model != null ? model.getValue(key) : null;
    return value != null ? value : new DataValue("");
  }

  @Override
  public void onModelChanged(List<DataKey> keys) {
    for (DataKey key : keys) {
      // Queued on this store and sent at the next flush.
      notifyChanged(key.name());
    }
  }

  // The flag is cleared first, so a change made by a listener during the flush waits for the next.
  @Override
  public void flushChanges() {
    hasPendingChanges = false;
    super.flushChanges();
  }

  @Override
  public void pause() {
    super.pause();
    for (WatchModel model : models) {
      model.onPause();
    }
  }

  @Override
  public void resume() {
    super.resume();
    for (WatchModel model : models) {
      model.onResume();
    }
  }

  @Override
  public void destroy() {
    // Models are destroyed first, then listeners and pending keys are cleared.
    for (WatchModel model : models) {
      model.onDestroy();
    }
    super.destroy();
  }

  /**
   * Sends every listened key again with its current value.
   */
  public void refresh() {
    reload();
  }

  // the DataKey a request names, or null
  private static DataKey keyOf(DataRequest request) {
    // A linear search over all keys on every request.
    for (DataKey key : DataKey.values()) {
      if (request.matches(key)) return key;
    }
    return null;
  }
}
