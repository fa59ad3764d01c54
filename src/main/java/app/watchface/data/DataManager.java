package app.watchface.data;

import android.icu.util.Calendar;

import app.watchface.RenderContext;
import app.watchface.viewer.data.DataProvider;
import app.watchface.viewer.data.DataSource;
import app.watchface.viewer.data.DataStore;
import app.watchface.viewer.data.SettingsKeys;
import app.watchface.viewer.data.TimeSource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Routes each request to the provider named by its prefix; DataKey requests go to the store.
 */
public class DataManager {
  public final RenderContext context;
  // host sources by name, each behind its own provider
  public final Map<String, DataProvider> providers = new LinkedHashMap<>();
  public final DataStore store;
  public Calendar currentTime = Calendar.getInstance();

  public boolean deviceLocked;
  public boolean informationHidden;

  public DataManager(RenderContext context) {
    this.context = context;
    // Made before any source is added; getProvider falls back to it.
    this.store = new DataStore(context);
  }

  public void addDataSource(DataSource source) {
    // Every provider shares the store, whose hasPendingChanges flag any notifyChanged sets.
    DataProvider provider = new DataProvider(source, store);
    providers.put(source.getName(), provider);
    source.setProvider(provider);
  }

  public void addTimeSource(TimeSource source) {
    addDataSource(source);
  }

  public void addSettingsSource(SettingsKeys settings) {
    // Replaces the context's settings object, so readers of context.settings see the host's
    // values.
    context.settings = settings;
    addDataSource(settings);
  }

  public DataProvider getProvider(DataRequest request) {
    DataProvider provider = providers.get(request.prefix);
    // An unknown prefix falls to the store, which answers an empty value for keys that name no
    // DataKey.
    return provider != null ? provider : store;
  }

  public void setAmbient(boolean ambient) {
    // Here ambient only sets the overlay dimming flag.
    context.dimOverlay = ambient;
  }

  public void setDeviceLocked(boolean locked) {
    deviceLocked = locked;
    updateHidden();
  }

  public void setInformationHidden(boolean hidden) {
    informationHidden = hidden;
    updateHidden();
  }

  // Host data is hidden only while the device is locked and information is hidden too; the
  // settings stay readable so the viewer still hears when that ends. A provider whose state
  // changes sends its keys again.
  private void updateHidden() {
    boolean hide = deviceLocked && informationHidden;
    for (DataProvider provider : providers.values()) {
      if (!(provider.source instanceof SettingsKeys)) {
        provider.setHidden(hide);
      }
    }
  }
}
