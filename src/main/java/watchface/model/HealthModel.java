/*
 * Supplies step and heart-rate data to the watch face. Steps are read from the text of an internal
 * complication, and the percent of the configured goal is recomputed whenever the count or goal
 * changes. Heart rate is sampled on demand: an off-body sensor tracks whether the watch is worn,
 * and while it is worn and the render context is not suspended, a measurement runs until a
 * positive sample arrives or a timeout passes. The average is then stored and persisted in the
 * model_health preferences, and a timer schedules the next attempt. Changes are reported to the
 * listener by key.
 */
package watchface.model;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import b.s.w;

import app.watchface.PermissionRequester;
import app.watchface.RenderContext;
import app.watchface.data.DataKey;
import app.watchface.data.DataRequest;
import app.watchface.data.DataValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HealthModel extends WatchModel implements SensorEventListener {
    /**
     * Mirrors the render context's suspend state; while it is true, neither automatic nor
     * on-demand measurement starts.
     */
    public boolean suspended;

    public RenderContext renderContext;

    /**
     * Main-looper handler that MeasureTask uses to move timer callbacks onto the main thread;
     * cancelTimer clears everything posted to it.
     */
    public final Handler handler;
    public Timer timer;
    public boolean worn;
    /**
     * Start time of the running measurement in milliseconds, or 0 when idle; isMeasuring is
     * derived from it.
     */
    public long measureStart = 0;

    public int heartRate;
    /**
     * Time of the last finished measurement attempt, successful or not, which shouldMeasure uses
     * to space automatic measurements.
     */
    public long lastUpdated = 0;
    public boolean measureResult = false;
    /**
     * Time of the last successful measurement, exposed as a data key and persisted separately from
     * lastUpdated.
     */
    public long lastMeasured = 0;

    public int stepCount;
    public int stepGoal;
    public int stepPercent;
    public boolean stepListening = false;

    public SensorManager sensorManager;
    public PowerManager.WakeLock wakeLock;

    public boolean heartRateAvailable;
    public boolean heartRateListening;
    public Sensor heartRateSensor;
    /**
     * Positive heart-rate readings gathered during the current measurement; they are averaged and
     * cleared when a measurement succeeds.
     */
    public List<Integer> samples = new ArrayList<>();
    /**
     * Minimum gap in milliseconds between automatic measurements, taken from settings; -1 turns
     * automatic measuring off.
     */
    public long measureInterval;

    public boolean offBodyAvailable;
    public Sensor offBodySensor;
    public boolean offBodyListening;

    public HealthModel(RenderContext context, ModelListener listener) {
        super(context.context, listener);
        this.handler = new Handler(Looper.getMainLooper());
        renderContext = context;

        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WatchfaceLoader::ModelHealth");

        // When the render context leaves suspension, an automatic measurement is tried at once;
        // entering suspension only sets the flag, so a measurement already running is not stopped
        // here.
        renderContext.suspendListeners.add((suspended) -> {
            if (this.suspended != suspended) {
                this.suspended = suspended;
                if (this.suspended) return;
                startAutoMeasure();
            }
        });
    }

    @Override
    public DataKey getBaseType() {
        return DataKey.HEALTH;
    }

    @Override
    public DataValue getValue(DataKey type) {
        switch (type) {
            case HEALTH_STEP_COUNT:
                return new DataValue(stepCount);
            case HEALTH_STEP_GOAL:
                return new DataValue(stepGoal);
            case HEALTH_STEP_PERCENT:
                return new DataValue(stepPercent);
            case HEALTH_HEART_RATE:
                return new DataValue(heartRate);
            case HEALTH_HEART_RATE_Z:
                // Zero-pads to at least two digits, so 7 becomes "07" and 72 stays "72".
                return new DataValue(String.format("%02d", heartRate));
            case HEALTH_HEART_RATE_MEASURE_RESULT:
                return new DataValue(measureResult);
            case HEALTH_HEART_RATE_IS_MEASURING:
                return new DataValue(isMeasuring());
            case HEALTH_HEART_RATE_LAST_MEASURED_TIME:
                return new DataValue(lastMeasured);
        }
        return null;
    }

    @Override
    public void setValue(DataKey type, DataValue value) {
        switch (type) {
            case HEALTH_STEP_GOAL:
                // A goal change notifies its own key, then recomputes the percent, which notifies
                // separately if it moved.
                int steps = Integer.parseInt(value.getString());
                if (stepGoal != steps) {
                    stepGoal = steps;
                    listener.onModelChanged(new ArrayList<DataKey>(Arrays.asList(DataKey.HEALTH_STEP_GOAL)));
                    updateStepPercent();
                }
                return;
            case HEALTH_STEP_PERCENT: {
                // Converts a percent back to steps against the goal: 25 with a goal of 10000 gives
                // 2500 steps, and a goal of 0 always gives 0.
                int newStepCount = Math.round(Float.parseFloat(value.getString()) / 100.0f * stepGoal);
                setStepCount(newStepCount);
                return;
            }
            case HEALTH_STEP_COUNT:
                setStepCount(Integer.parseInt(value.getString()));
                return;
            case HEALTH_HEART_RATE_IS_MEASURING:
                setMeasuring(Boolean.parseBoolean(value.getString()));
                return;
            case HEALTH_HEART_RATE:
                // setHeartRate only stores and persists, so both heart-rate keys are notified here
                // even when the value did not change.
                setHeartRate(Integer.parseInt(value.getString()));
                listener.onModelChanged(Arrays.asList(DataKey.HEALTH_HEART_RATE, DataKey.HEALTH_HEART_RATE_Z));
                return;
            case HEALTH_HEART_RATE_LAST_MEASURED_TIME:
                lastMeasured = Long.parseLong(value.getString());
                // Passes the same preference file name and key that loadState reads back.
                w.a(context, "model_health", "hr_last_measured", lastMeasured);
                listener.onModelChanged(Arrays.asList(DataKey.HEALTH_HEART_RATE_LAST_MEASURED_TIME));
                return;
            case HEALTH_HEART_RATE_MEASURE_RESULT:
                setMeasureResult(Boolean.parseBoolean(value.getString()));
                return;
        }
    }

    @Override
    public boolean isConnected(DataKey key) {
        // Each key counts on its own, and a key that was never connected reads as false.
        return connected.containsKey(key) && connected.get(key);
    }

    public void onConnected(DataKey key) {
        Log.i("Watch:ModelHealth", "onConnected: " + key);
        // The two heart-rate keys share one monitor, so setup runs only when the first of them
        // connects. WatchModel.connect marks the key only after onConnected returns, which is why
        // this check still sees the connecting key as unconnected.
        if (key == DataKey.HEALTH_HEART_RATE || key == DataKey.HEALTH_HEART_RATE_Z) {
            boolean hasConnected = (isConnected(DataKey.HEALTH_HEART_RATE) || isConnected(DataKey.HEALTH_HEART_RATE_Z));
            if (!hasConnected) {
                // Without body-sensor permission, the user is asked until a stored count of
                // denials reaches 2, after which no request is made. Either way the method returns
                // here without setting up steps, and heart-rate monitoring starts only if the
                // callback reports the permission granted.
                if (!renderContext.hasPermissions(new String[]{ Manifest.permission.BODY_SENSORS })) {
                    SharedPreferences prefs = context.getSharedPreferences("model_health", Context.MODE_PRIVATE);
                    final int countRequest = prefs.getInt("hr_count_request_permission", 0);
                    if (countRequest < 2) {
                        PermissionRequester requester = renderContext.permissionRequester;
                        if (requester != null) {
                            requester.requestPermissions(new String[]{
                                    Manifest.permission.BODY_SENSORS}, (permissions, grantResults) -> {
                                // Only one permission is requested, so index 0 holds its result.
                                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    loadState();
                                } else {
                                    SharedPreferences.Editor editor = context.getSharedPreferences("model_health", Context.MODE_PRIVATE).edit();
                                    editor.putInt("hr_count_request_permission", countRequest + 1);
                                    editor.apply();
                                }
                            });
                        } else {
                            Log.w("Watch: WatchfaceContext", "requestPermission: no requester");
                        }
                    }
                    return;
                } else {
                    loadState();
                }
            }
        }
        // Any key in the step range starts the step feed once, and stepListening stops later step
        // keys from adding a second listener. The goal is copied from settings without notifying
        // or recomputing the percent.
        if (DataKey.HEALTH_STEP.ordinal() <= key.ordinal()
                && key.ordinal() <= DataKey.HEALTH_STEP_MAX.ordinal()
                && !stepListening) {
            stepGoal = renderContext.settings.stepGoal;
            // the step count is read from the text of an internal complication
            DataRequest stepRequest = new DataRequest("COMPLICATION.internal_step_complication.TEXT");
            renderContext.dataManager.getProvider(stepRequest).addListener(stepRequest, (request, value) -> {
                String countStr = value.getString();
                int count = -1;

                if (!w.e(countStr)) {
                    // Every run of digits is joined before parsing, so text such as "1,234 steps"
                    // gives 1234. Text with no digits, or digits too large for an int, leaves
                    // count at -1 and the update is skipped.
                    Pattern p = Pattern.compile("\\d+");
                    Matcher m = p.matcher(countStr);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) {
                        sb.append(m.group());
                    }
                    try {
                        count = Integer.parseInt(sb.toString());
                    } catch (NumberFormatException e) {
                        Log.w("Watch:ModelHealth", "fail to parse step count: " + countStr);
                    }
                }
                if (count != -1) {
                    setStepCount(count);
                }
            });
            stepListening = true;
        }
    }

    public final void loadState() {
        // Reloads the persisted heart-rate state and the interval before monitoring starts; the
        // listener is not notified of the loaded values.
        measureInterval = renderContext.settings.heartRateInterval;
        lastUpdated = context.getSharedPreferences("model_health", Context.MODE_PRIVATE).getLong("hr_updated", 0);
        measureResult = context.getSharedPreferences("model_health", Context.MODE_PRIVATE).getBoolean("hr_measure_result", false);
        lastMeasured = context.getSharedPreferences("model_health", Context.MODE_PRIVATE).getLong("hr_last_measured", 0);
        heartRate = context.getSharedPreferences("model_health", Context.MODE_PRIVATE).getInt("hr_value", 0);
        setMonitoring(true);
    }

    @Override
    public void onDisconnected(DataKey key) {
        Log.i("Watch:ModelHealth", "onDisconnected: " + key);
        // Monitoring stops only when the second of the two heart-rate keys disconnects.
        if ((key == DataKey.HEALTH_HEART_RATE && !isConnected(DataKey.HEALTH_HEART_RATE_Z)) ||
                (key == DataKey.HEALTH_HEART_RATE_Z && !isConnected(DataKey.HEALTH_HEART_RATE))) {
            setMonitoring(false);
        }
    }

    public void onPause() {

    }

    public void onResume() {
        // onPause does nothing, so sensors stay registered across a pause; this registers them
        // again and tries an automatic measurement if one is due.
        if (heartRateListening) {
            startAutoMeasure();
        }
        if (offBodyListening) {
            startOffBodySensor();
        }
    }

    @Override
    public void onDestroy() {
        cancelTimer();
        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
    }

    @Override
    public DataKey getMaxType() {
        return DataKey.HEALTH_MAX;
    }

    public final void updateStepPercent() {
        // The percent is stepCount over the goal times 100, passed through w.a with bounds 0 and
        // 100, then truncated; 2500 of 10000 gives 25. A goal of 0 gives 0 instead of dividing.
        int percent = stepGoal != 0 ? (int)w.a((float)stepCount / stepGoal * 100.0f, 0.0f, 100.0f) : 0;
        if (stepPercent != percent) {
            stepPercent = percent;
            listener.onModelChanged(new ArrayList<DataKey>(Arrays.asList(DataKey.HEALTH_STEP_PERCENT)));
        }
    }

    public final void setStepCount(int steps) {
        if (stepCount != steps) {
            stepCount = steps;
            listener.onModelChanged(new ArrayList<DataKey>(Arrays.asList(DataKey.HEALTH_STEP_COUNT)));
            updateStepPercent();
        }
    }

    /**
     * Persists the new rate but does not notify; callers report the heart-rate keys themselves.
     */
    public final void setHeartRate(int rate) {
        if (heartRate != rate) {
            heartRate = rate;
            SharedPreferences.Editor editor = context.getSharedPreferences("model_health", Context.MODE_PRIVATE).edit();
            editor.putInt("hr_value", heartRate);
            editor.apply();
        }
    }

    public final void setLastUpdated(long time) {
        if (lastUpdated != time) {
            lastUpdated = time;
            SharedPreferences.Editor editor = context.getSharedPreferences("model_health", Context.MODE_PRIVATE).edit();
            editor.putLong("hr_updated", lastUpdated);
            editor.apply();
        }
    }

    /**
     * Turning on looks up both sensors, records whether each exists, registers the
     * measure-on-demand action and starts the off-body sensor; heart-rate sampling waits until the
     * watch is reported as worn. Turning off stops sampling, cancels the timer and unregisters the
     * off-body sensor.
     */
    public final void setMonitoring(boolean state) {
        if (state) {
            heartRateListening = true;
            heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
            heartRateAvailable = heartRateSensor != null;

            renderContext.actions.register("action.MEASURE_HEART_RATE", (type) -> {
                // The on-demand action is ignored while suspended, off the wrist or already
                // measuring; the timer is cancelled because a new one is scheduled when this
                // measurement ends.
                if (!suspended && worn && !isMeasuring()) {
                    startHeartRateSensor();
                    cancelTimer();
                }
            });
        } else {
            heartRateListening = false;
            stopHeartRateSensor();
            cancelTimer();
        }

        if (state) {
            offBodyListening = true;
            offBodySensor = sensorManager.getDefaultSensor(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT);
            offBodyAvailable = offBodySensor != null;
            startOffBodySensor();
        } else {
            offBodyListening = false;
            if (offBodyAvailable) {
                sensorManager.unregisterListener(this, offBodySensor);
            } else {
                Log.w("Watch:ModelHealth", "unregisterOffBodySensorListener: sensor is null");
            }
        }
    }

    public boolean isHeartRateKey(DataKey type) {
        // Both bounds are exclusive, so the HEALTH_HR and HEALTH_HR_MAX markers themselves are not
        // heart-rate keys.
        return DataKey.HEALTH_HR.ordinal() < type.ordinal()
                && type.ordinal() < DataKey.HEALTH_HR_MAX.ordinal();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        boolean currentWorn;
        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT:
                if (!offBodyListening) return;
                // The off-body sensor reports 1.0 while the device is on the body. Putting the
                // watch on starts an automatic measurement, and taking it off mid-measurement
                // fails the measurement and stops sampling.
                currentWorn = (sensorEvent.values[0] == 1.0f);
                if (worn != currentWorn) {
                    worn = currentWorn;
                    if (worn) {
                        startAutoMeasure();
                    } else if (isMeasuring()) {
                        setMeasureResult(false);
                        stopHeartRateSensor();
                    }
                }
                break;
            case Sensor.TYPE_HEART_RATE:
                if (!heartRateListening) return;
                final int value = Math.round(sensorEvent.values[0]);
                // Zero or negative readings are dropped, so they never pull down the average.
                if (value > 0) {
                    samples.add(value);
                }

                // A measurement ends on the first event after the 20 s timeout or once
                // MEASURE_COUNT samples exist; with a count of 1, the first positive reading ends
                // it.
                if ((System.currentTimeMillis() - measureStart) > MEASURE_TIMEOUT
                        || samples.size() >= MEASURE_COUNT) {
                    stopHeartRateSensor();
                    // Unless automatic measuring is disabled, a fresh timer runs MeasureTask every
                    // 5 minutes and replaces any earlier one.
                    if (!isIntervalDisabled()) {
                        cancelTimer();
                        timer = new Timer();
                        timer.schedule(new MeasureTask(this), MEASURE_INTERVAL, MEASURE_INTERVAL);
                    }
                    // True only if at least one positive sample was kept; the integer average
                    // truncates, so samples 70 and 73 give 71.
                    boolean result = samples.size() > 0;
                    if (result) {
                        int hr = 0;
                        for (int sample : samples) {
                            hr += sample;
                        }
                        setHeartRate(hr / samples.size());
                        samples.clear();
                        long now = System.currentTimeMillis();
                        if (lastMeasured != now) {
                            lastMeasured = now;
                            w.a(context, "model_health", "hr_last_measured", now);
                        }
                        listener.onModelChanged(Arrays.asList(DataKey.HEALTH_HEART_RATE, DataKey.HEALTH_HEART_RATE_Z, DataKey.HEALTH_HEART_RATE_LAST_MEASURED_TIME));
                    }
                    // The measure result and lastUpdated are set after both success and failure,
                    // so a failed attempt also delays the next automatic measurement.
                    setMeasureResult(result);
                    setLastUpdated(System.currentTimeMillis());
                }
                break;
        }
    }

    public final void setMeasureResult(boolean result) {
        if (measureResult != result) {
            measureResult = result;
            SharedPreferences.Editor editor = context.getSharedPreferences("model_health", Context.MODE_PRIVATE).edit();
            editor.putBoolean("hr_measure_result", measureResult);
            editor.apply();
            listener.onModelChanged(Arrays.asList(DataKey.HEALTH_HEART_RATE_MEASURE_RESULT));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public final boolean isMeasuring() {
        // The measuring state lives in measureStart, so setting the same state again keeps the
        // original start time.
        return measureStart != 0;
    }

    public final void setMeasuring(boolean measuring) {
        if (isMeasuring() != measuring) {
            measureStart = measuring ? System.currentTimeMillis() : 0;
            listener.onModelChanged(new ArrayList<DataKey>(Arrays.asList(DataKey.HEALTH_HEART_RATE_IS_MEASURING)));
        }
    }

    public final boolean isIntervalDisabled() {
        return measureInterval == -1;
    }

    public final boolean shouldMeasure() {
        // A measurement is due when monitoring is on, no measurement is running, automatic mode is
        // on, and either there has been no attempt yet or more than measureInterval ms have passed
        // since the last one. With a 600000 interval, an attempt 700000 ms ago is due and one
        // 500000 ms ago is not.
        return heartRateListening && !isMeasuring()
                && !isIntervalDisabled()
                && (lastUpdated == 0 || (System.currentTimeMillis() - lastUpdated) > measureInterval);
    }

    public final void startAutoMeasure() {
        // Needs the watch to be unsuspended and worn before shouldMeasure is checked; the timer is
        // cancelled afterwards so no timed start overlaps this measurement.
        if (suspended) return;
        if (!worn) return;
        if (shouldMeasure()) {
            startHeartRateSensor();
            cancelTimer();
        }
    }

    public final void startHeartRateSensor() {
        if (heartRateAvailable) {
            sensorManager.registerListener(this, heartRateSensor, SensorManager.SENSOR_DELAY_UI);
            // Any earlier wake lock hold is released first, then a new one is taken for the
            // timeout plus one second (21 s) so the CPU stays awake for the whole measurement.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock.acquire(MEASURE_TIMEOUT + 1000); // +1s
            setMeasuring(true);
        } else {
            Log.w("Watch:ModelHealth", "registerHeartRateListener: sensor is null");
        }
    }

    public final void startOffBodySensor() {
        if (offBodyAvailable) {
            sensorManager.registerListener(this, offBodySensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            Log.w("Watch:ModelHealth", "registerOffBodySensorListener: sensor is null");
        }
    }

    public final void stopHeartRateSensor() {
        if (heartRateAvailable) {
            sensorManager.unregisterListener(this, heartRateSensor);
            setMeasuring(false);
        } else {
            Log.w("Watch:ModelHealth", "unregisterHeartRateListener: sensor is null");
        }
    }

    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (handler != null) {
            // Clears every message and callback on the handler, including MeasureTask posts that
            // have not run yet.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * One positive sample completes a measurement.
     */
    private static final int MEASURE_COUNT = 1;
    private static final long MEASURE_TIMEOUT = 20000; // 20s
    private static final long MEASURE_INTERVAL = 300000; // 5min
}
