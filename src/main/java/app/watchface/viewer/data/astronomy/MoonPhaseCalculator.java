package app.watchface.viewer.data.astronomy;

import android.content.Context;
import android.util.Log;

import app.watchface.data.DataKey;
import app.watchface.data.DataValue;
import watchface.model.ModelListener;
import watchface.model.WatchModel;

import java.util.Arrays;

/**
 * Moon phase values. The viewer's updateTime fills the fields; this model answers them.
 */
public class MoonPhaseCalculator extends WatchModel {
  // new moon, first quarter, full moon, last quarter, next new moon, in epoch seconds
  public double[] phaseTimes = new double[5];
  // epoch seconds of the last computation
  public double lastUpdate;
  // moon age in days
  public double age;
  // -1 until the first computation, so that one always reports the type
  public int phaseType = -1;
  public String phaseName;

  public MoonPhaseCalculator(Context context, ModelListener listener) {
    super(context, listener);
  }

  // The phase is computed only once a moon key is in use.
  public boolean isEnabled() {
    return hasConnected();
  }

  /**
   * Epoch seconds of a mean phase from Meeus' formula: phase 0 is the new moon of lunation
   * floor(lunation), and each phase step moves a quarter lunation forward (direction 1) or back
   * (-1), so phase 4 is the next or the previous new moon.
   */
  public double computePhaseTime(double lunation, int phase, int direction) {
    // Example: with lunation 12.7 and phase 2, direction 1 gives k = 12.5, the full moon of
    // lunation 12, and direction -1 gives 11.5.
    double k = Math.floor(lunation) + direction * phase / 4.0;
    // T in Julian centuries from J2000
    double t = k / 1236.85;
    // 29.530588861 days is the mean synodic month. At k = 0 the result is JDE 2451550.09766.
    double jde = 2451550.09766 + 29.530588861 * k
        + 0.00015437 * t * t
        - 0.000000150 * t * t * t
        + 0.00000000073 * t * t * t * t;
    // Julian day 2440587.5 is the Unix epoch
    return (jde - 2440587.5) * 86400.0;
  }

  @Override
  public DataKey getBaseType() {
    return DataKey.MOONPHASE;
  }

  @Override
  public DataKey getMaxType() {
    return DataKey.MOONPHASE_MAX;
  }

  @Override
  public DataValue getValue(DataKey type) {
    switch (type) {
      case MOONPHASE_POSITION:
        // age is narrowed to float.
        return new DataValue((float) age);
      case MOONPHASE_TYPE:
        return new DataValue(phaseType);
      case MOONPHASE_TYPE_STRING:
        // Before the first computation phaseName is null, and it is sent as "".
        return new DataValue(phaseName == null ? "" : phaseName);
    }
    // Other moon keys answer null, which the store turns into an empty value.
    return null;
  }

  // Only the position can be set; the viewer's next moon computation replaces it.
  @Override
  public void setValue(DataKey type, DataValue value) {
    if (type == DataKey.MOONPHASE_POSITION) {
      // parseDouble throws NumberFormatException on text that is not a number, such as an empty
      // value.
      age = Double.parseDouble(value.getString());
      listener.onModelChanged(Arrays.asList(DataKey.MOONPHASE_POSITION));
    }
  }

  @Override
  public boolean isConnected(DataKey key) {
    // A key that was never connected counts as not connected.
    return connected.containsKey(key) && connected.get(key);
  }

  @Override
  public void onConnected(DataKey key) {
    Log.i("Watch:Moonphase", "onConnected: " + key);
  }

  @Override
  public void onDisconnected(DataKey key) {
    Log.i("Watch:Moonphase", "onDisconnected: " + key);
  }
}
