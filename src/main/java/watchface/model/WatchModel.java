/*
 * Base for the data models: each reports a base and a max DataKey, answers getValue and setValue
 * per key, and pushes changed keys to its ModelListener. The connected map records which keys have
 * subscribers. Subclasses decide how to react in onConnected and onDisconnected and how
 * isConnected judges connection, and may override the lifecycle hooks.
 */
package watchface.model;

import android.content.Context;
import android.util.Log;

import app.watchface.data.DataKey;
import app.watchface.data.DataValue;

import java.util.HashMap;
import java.util.Map;

public abstract class WatchModel {
    public Context context;
    public Map<DataKey, Boolean> connected = new HashMap<>();
    public boolean enabled;
    public ModelListener listener;

    public WatchModel(Context context, ModelListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract DataKey getBaseType();
    public abstract DataValue getValue(DataKey type);
    public abstract void setValue(DataKey type, DataValue value);
    public abstract DataKey getMaxType();
    public abstract boolean isConnected(DataKey key);

    public abstract void onConnected(DataKey key);

    /**
     * onConnected runs only while the subclass still reports the key unconnected, and the map is
     * updated afterwards, so onConnected sees the key as not yet connected.
     */
    public void connect(DataKey key) {
        Log.i("Watch:Model", "connect: " + key);
        if (!isConnected(key)) onConnected(key);
        connected.put(key, true);
    }
    public abstract void onDisconnected(DataKey key);

    public void setEnabled(boolean state) {
        // onEnabledChanged fires only when the state actually changes.
        if (enabled != state) {
            enabled = state;
            onEnabledChanged(enabled);
        }
    }

    public void onEnabledChanged(boolean enabled) {}
    public void onDestroy() {}
    public void onPause() {}
    public void onResume() {}

    public boolean hasConnected() {
        // True if any key is marked connected; an empty map gives false.
        for (Boolean isConnected : connected.values()) {
            if (isConnected) return true;
        }
        return false;
    }
}
