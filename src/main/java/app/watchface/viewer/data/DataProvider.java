package app.watchface.viewer.data;

import app.watchface.data.DataCallback;
import app.watchface.data.DataRequest;
import app.watchface.data.DataValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves one DataSource to listeners. Changes are queued as pending keys and sent when the viewer
 * flushes; adding a listener sends nothing, so it hears only later changes and reloads.
 */
public class DataProvider {
  public final DataSource source;
  public DataStore store;
  // listeners by request key
  public final Map<String, List<DataCallback>> listeners = new LinkedHashMap<>();
  /**
   * A set, so a key notified twice before a flush is sent once, in the order first notified.
   */
  public final Set<String> pending = new LinkedHashSet<>();
  public boolean active = true;
  // while set, every key is answered with an empty value
  public boolean hidden;

  public DataProvider(DataSource source, DataStore store) {
    this.source = source;
    this.store = store;
  }

  public void addListener(DataRequest request, DataCallback callback) {
    listeners.computeIfAbsent(request.key, k -> new ArrayList<>()).add(callback);
  }

  public DataValue getValue(DataRequest request) {
    // While hidden, the source is not asked at all.
    if (hidden) return new DataValue("");
    DataValue value = source.get(request);
    // A null from the source becomes an empty value.
    return value != null ? value : new DataValue("");
  }

  // Marks the key for the next flush, which the viewer runs while the store has pending changes.
  public void notifyChanged(String key) {
    pending.add(key);
    store.hasPendingChanges = true;
  }

  public void flushChanges() {
    // Copied and cleared before sending, so a key notified by a listener during the flush is kept
    // for the next flush.
    List<String> keys = new ArrayList<>(pending);
    pending.clear();
    for (String key : keys) {
      send(key);
    }
  }

  // Sends every listened key once with its current value.
  public void reload() {
    for (String key : new ArrayList<>(listeners.keySet())) {
      send(key);
    }
  }

  /**
   * Only a real change reloads. Setting the same value sends nothing.
   */
  public void setHidden(boolean hidden) {
    if (this.hidden != hidden) {
      this.hidden = hidden;
      reload();
    }
  }

  public void pause() {
    active = false;
  }

  public void resume() {
    active = true;
  }

  public void destroy() {
    listeners.clear();
    pending.clear();
  }

  // Iterates over a copy, so a listener may add listeners while it is called.
  private void send(String key) {
    List<DataCallback> callbacks = listeners.get(key);
    // A pending key with no listener is dropped.
    if (callbacks == null) return;
    DataRequest request = new DataRequest(key);
    DataValue value = getValue(request);
    for (DataCallback callback : new ArrayList<>(callbacks)) {
      callback.onEvent(request, value);
    }
  }
}
