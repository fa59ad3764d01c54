/*
 * Exposes the default locale's name under one key and tells the listener when the system
 * broadcasts a locale change, so dependants can read it again. getValue reads Locale.getDefault
 * afresh on each call, and setValue only logs a warning. Connecting a key registers a
 * locale-changed receiver, guarded by registered so it is added once. Disconnecting a key or
 * destroying the model unregisters it, and any exception from that call is caught and printed.
 */
package watchface.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.watchface.data.DataKey;
import app.watchface.data.DataValue;

import java.util.Arrays;
import java.util.Locale;

/**
 * The default locale, reported when the system changes it so texts resolve their resources again.
 */
public class LanguageModel extends WatchModel {
    public boolean registered = false;

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the key is reported, not the new value; getValue builds the value from the
            // current default locale when it is asked.
            listener.onModelChanged(Arrays.asList(DataKey.LANGUAGE_LOCALE_NAME));
        }
    };

    public LanguageModel(Context context, ModelListener listener) {
        super(context, listener);
    }

    @Override
    public DataKey getBaseType() {
        return DataKey.LANGUAGE;
    }

    @Override
    public DataKey getMaxType() {
        return DataKey.LANGUAGE_MAX;
    }

    @Override
    public DataValue getValue(DataKey type) {
        if (type == DataKey.LANGUAGE_LOCALE_NAME) {
            return new DataValue(Locale.getDefault().toString());
        }
        // Every other key, including the base and max types, gives null.
        return null;
    }

    /**
     * The locale is the system's, so it can't be set from here.
     */
    @Override
    public void setValue(DataKey type, DataValue value) {
        Log.w("Watch:ModelLanguage", "setValue: read only key " + type);
    }

    @Override
    public boolean isConnected(DataKey key) {
        // A key missing from connected counts as not connected, so get() is never unboxed as null.
        return connected.containsKey(key) && connected.get(key);
    }

    public void onConnected(DataKey key) {
        Log.i("Watch:ModelLanguage", "onConnected: " + key);
        registerReceiver();
    }

    public void onDisconnected(DataKey key) {
        Log.i("Watch:ModelLanguage", "onDisconnected: " + key);
        // Any single key disconnecting removes the receiver, whether or not other keys are still
        // connected.
        unregisterReceiver();
    }

    public void onDestroy() {
        unregisterReceiver();
    }

    /**
     * The registered flag keeps a second connected key from registering the receiver again.
     */
    public final void registerReceiver() {
        if (registered) return;
        Log.i("Watch:ModelLanguage", "registerReceiver");

        registered = true;
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    public final void unregisterReceiver() {
        try {
            if (!registered) return;
            Log.i("Watch:ModelLanguage", "unregisterReceiver");

            // The flag is cleared before the system call, so if unregistering throws, the flag is
            // still false and a later registerReceiver registers again.
            registered = false;
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
