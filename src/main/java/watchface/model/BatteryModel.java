/*
 * Keeps the latest battery scale, level, status, temperature, charging and low flags and turns
 * them into DataValues by key. On connection it reads the current battery broadcast, then
 * registers a receiver for battery changed, low and okay broadcasts. Each update is compared with
 * the stored fields, and only the keys that moved are reported to the listener. setValue reuses
 * the same path by building a battery intent, and pause, disconnect and destroy all unregister the
 * receiver.
 */
package watchface.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import app.watchface.data.DataKey;
import app.watchface.data.DataValue;

import java.util.ArrayList;

public class BatteryModel extends WatchModel {
    /**
     * Guards against registering or unregistering the receiver twice; it is set before registering
     * and cleared before unregistering.
     */
    public boolean registered = false;

    public int scale;
    public int level;
    public int status;
    public int temperature;
    public boolean charging;
    public boolean low;

    /**
     * Reports BATTERY_IS_LOW only when the flag actually flips, so repeated low or okay broadcasts
     * cause no extra notifications.
     */
    public static void setBatteryLow(BatteryModel model, boolean low) {
        if (model.low != low) {
            model.low = low;
            ArrayList<DataKey> keys = new ArrayList<>();
            keys.add(DataKey.BATTERY_IS_LOW);
            model.listener.onModelChanged(keys);
        }
    }

    /**
     * A full battery change goes through updateFromIntent, while low and okay broadcasts only flip
     * the low flag; other actions are ignored.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_BATTERY_CHANGED:
                    updateFromIntent(intent);
                    break;
                case Intent.ACTION_BATTERY_LOW:
                    setBatteryLow(BatteryModel.this, true);
                    break;
                case Intent.ACTION_BATTERY_OKAY:
                    setBatteryLow(BatteryModel.this, false);
                    break;
            }
        }
    };

    public BatteryModel(Context context, ModelListener listener) {
        super(context, listener);
    }

    public void onDestroy() {
        unregisterReceiver();
    }

    public DataKey getBaseType() { return DataKey.BATTERY; }

    public final void updateFromIntent(Intent intent) {
        // A missing extra reads as -1, which is then stored like any other reading.
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Both charging and full count as charging, so a full battery still on the charger reports
        // true.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

        ArrayList<DataKey> list = new ArrayList<>();
        // A scale change only affects the percent, while a level change affects both level and
        // percent, so BATTERY_PERCENT can appear twice in the list when both change.
        if (scale != this.scale) {
            this.scale = scale;
            list.add(DataKey.BATTERY_PERCENT);
        }
        if (level != this.level) {
            this.level = level;
            list.add(DataKey.BATTERY_LEVEL);
            list.add(DataKey.BATTERY_PERCENT);
        }
        if (charging != this.charging) {
            this.charging = charging;
            list.add(DataKey.BATTERY_CHARGING_STATUS);
        }
        if (temperature != this.temperature) {
            this.temperature = temperature;
            list.add(DataKey.BATTERY_TEMPERATURE_CELSIUS);
            list.add(DataKey.BATTERY_TEMPERATURE_FAHRENHEIT);
        }
        // The listener is called only when at least one field changed, so an identical repeat
        // broadcast produces no notification.
        if (list.size() > 0) {
            listener.onModelChanged(list);
        }
    }

    @Override
    public DataValue getValue(DataKey type) {
        switch (type) {
            case BATTERY_CHARGING_STATUS:
                return new DataValue(charging);
            case BATTERY_LEVEL:
                return new DataValue(level);
            case BATTERY_PERCENT:
                // Rounds level as a share of scale, and a scale of 0 gives 0 instead of dividing
                // by zero; level 57 of scale 100 gives 57, and level 1 of scale 3 gives
                // round(33.3) = 33.
                return new DataValue(scale == 0 ? 0 : (int)Math.round(100.0 * level / scale));
            case BATTERY_IS_LOW:
                return new DataValue(this.low);
            case BATTERY_TEMPERATURE_CELSIUS:
                // The stored value counts tenths of a degree, so 315 gives 31.5 Celsius.
                return new DataValue(temperature / 10.0f);
            case BATTERY_TEMPERATURE_FAHRENHEIT:
                // Converts the same tenths to Fahrenheit: 315 gives 31.5 * 9 / 5 + 32 = 88.7.
                return new DataValue(temperature / 10.0f * 9.0f / 5.0f + 32);
        }
        return null;
    }

    @Override
    public void setValue(final DataKey type, DataValue value) {
        Intent intent = new Intent();
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        switch (type) {
            case BATTERY_CHARGING_STATUS:
                intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
                // The string "true" maps to the charging status and anything else to discharging,
                // which updateFromIntent turns back into the charging flag.
                intent.putExtra(BatteryManager.EXTRA_STATUS, Boolean.parseBoolean(value.getString()) ?
                        BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
                break;
            case BATTERY_PERCENT:
                // Converts a percent to a raw level, truncated toward zero: 50 with scale 200
                // gives level 100, and 33.3 with scale 100 gives 33.
                intent.putExtra(BatteryManager.EXTRA_LEVEL, (int)(Float.parseFloat(value.getString()) / 100.0f * scale));
                intent.putExtra(BatteryManager.EXTRA_STATUS, status);
                break;
            case BATTERY_LEVEL:
                intent.putExtra(BatteryManager.EXTRA_LEVEL, Integer.valueOf(value.getString()));
                intent.putExtra(BatteryManager.EXTRA_STATUS, status);
                break;
            case BATTERY_TEMPERATURE_CELSIUS:
            case BATTERY_TEMPERATURE_FAHRENHEIT:
                // Only the current values are put back, so setting either temperature key changes
                // nothing.
                intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
                intent.putExtra(BatteryManager.EXTRA_STATUS, status);
                break;
            // The low flag is not part of the battery intent, so it is applied and notified here,
            // and returning skips the intent path.
            case BATTERY_IS_LOW:
                boolean low = value.asBoolean();
                if (this.low != low) {
                    this.low = low;
                    ArrayList<DataKey> keys = new ArrayList<>();
                    keys.add(DataKey.BATTERY_IS_LOW);
                    listener.onModelChanged(keys);
                }
                return;
            default:
                break;
        }
        updateFromIntent(intent);
    }

    @Override
    public DataKey getMaxType() {
        return DataKey.BATTERY_MAX;
    }

    /**
     * The key is ignored; the model counts as connected when any key is connected.
     */
    public boolean isConnected(DataKey key) {
        return hasConnected();
    }

    public void onConnected(DataKey key) {
        Log.i("Watch:ModelBattery", "onConnected");
        // Registering a null receiver returns the current sticky battery-changed intent, which
        // gives a reading at once, before the live receiver starts.
        updateFromIntent(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        registerReceiver();
    }

    public void onPause() {
        unregisterReceiver();
    }

    public void onResume() {
        // Registers again on resume only if some key is still connected.
        if (hasConnected()) {
            registerReceiver();
        }
    }

    public void onDisconnected(DataKey key) {
        Log.i("Watch:ModelBattery", "onDisconnected");
        unregisterReceiver();
    }

    public final void registerReceiver() {
        if (registered) return;
        Log.i("Watch:ModelBattery", "registerReceiver");

        registered = true;
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_BATTERY_LOW);
        ifilter.addAction(Intent.ACTION_BATTERY_OKAY);
        context.registerReceiver(receiver, ifilter);
    }

    public final void unregisterReceiver() {
        // Any exception from unregistering is printed and not rethrown, so callers such as onPause
        // and onDestroy carry on normally.
        try {
            if (!registered) return;
            Log.i("Watch:ModelBattery", "unregisterReceiver");

            registered = false;
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
