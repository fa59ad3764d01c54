/*
 * Holds the viewer's time as epoch milliseconds and exposes it, along with the default timezone
 * ID, under two keys. setTime stores the time without telling anyone, while setValue parses it
 * from a string and notifies the listener of TIME. A timezone-changed receiver is registered once
 * on the first connected key and removed on disconnect or destroy. While it is registered, it
 * reports TIMEZONE to the listener.
 */
package watchface.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.icu.util.Calendar;
import android.util.Log;

import app.watchface.data.DataKey;
import app.watchface.data.DataValue;

import java.util.Arrays;
import java.util.TimeZone;

/**
 * The viewer's current time, and the default timezone, reported when the system changes it.
 */
public class TimeModel extends WatchModel {
    public boolean registered = false;

    // the time last set by the viewer, in epoch milliseconds
    public long millis;

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the key is sent; the new zone ID is taken from TimeZone.getDefault the next
            // time getValue runs.
            listener.onModelChanged(Arrays.asList(DataKey.TIMEZONE));
        }
    };

    public TimeModel(Context context, ModelListener listener) {
        super(context, listener);
    }

    /**
     * Only stores the time; the viewer reads it back through getEpochSeconds.
     */
    public void setTime(Calendar calendar) {
        millis = calendar.getTimeInMillis();
    }

    public double getEpochSeconds() {
        // Dividing by 1000.0 keeps the fraction, so 1500 ms gives 1.5 s rather than 1.
        return millis / 1000.0;
    }

    @Override
    public DataKey getBaseType() {
        return DataKey.TIME;
    }

    @Override
    public DataKey getMaxType() {
        return DataKey.TIME_MAX;
    }

    @Override
    public DataValue getValue(DataKey type) {
        switch (type) {
            case TIME:
                // This is the stored millis, which is 0 until setTime or setValue has run.
                return new DataValue(millis);
            case TIMEZONE:
                return new DataValue(TimeZone.getDefault().getID());
        }
        // Keys other than TIME and TIMEZONE give null.
        return null;
    }

    @Override
    public void setValue(DataKey type, DataValue value) {
        if (type == DataKey.TIME) {
            // The value must be a decimal string of epoch milliseconds, or parseLong throws
            // NumberFormatException before the listener is told. Other keys are ignored without a
            // log.
            millis = Long.parseLong(value.getString());
            listener.onModelChanged(Arrays.asList(DataKey.TIME));
        }
    }

    @Override
    public boolean isConnected(DataKey key) {
        return connected.containsKey(key) && connected.get(key);
    }

    public void onConnected(DataKey key) {
        Log.i("Watch:ModelTime", "onConnected: " + key);
        registerReceiver();
    }

    public void onDisconnected(DataKey key) {
        Log.i("Watch:ModelTime", "onDisconnected: " + key);
        // One key disconnecting removes the receiver even if other keys remain connected.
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
        Log.i("Watch:ModelTime", "registerReceiver");

        registered = true;
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    public final void unregisterReceiver() {
        try {
            if (!registered) return;
            Log.i("Watch:ModelTime", "unregisterReceiver");

            // The flag is cleared before the system call, so a failure here still leaves a later
            // registerReceiver free to register again.
            registered = false;
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
