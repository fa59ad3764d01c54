/*
 * Drives every registered FrameListener from one periodic task, passing each the time since the
 * previous tick. The task starts when the first listener is added and stops when the last one is
 * removed. lastFrameTime is reset on start, so the first tick reports 0.
 */
package watch.scene.animation;

import android.util.Log;

import watch.timer.PeriodicTask;

import java.util.ArrayList;
import java.util.List;

public class FrameTimer {
  public long lastFrameTime = 0;
  public boolean running = false;
  public final List<FrameListener> frameListeners = new ArrayList<>();
  public PeriodicTask timer = new PeriodicTask(0L, 66L) {

    @Override
    public void run() {
      long now = System.currentTimeMillis();
      // Iterating a copy lets a listener remove itself during onFrame, as a finishing Animation
      // does, without breaking the loop.
      List<FrameListener> listeners = new ArrayList<>(frameListeners);
      for (FrameListener item : listeners) {
        item.onFrame(lastFrameTime == 0 ? 0 : now - lastFrameTime);
      }
      lastFrameTime = now;
    }
  };

  private static final String TAG = "Watch::FrameTimer";
  public void addFrameListener(FrameListener listener) {
    // With no timer the call only logs a warning and leaves the listener list unchanged.
    if (this.timer == null) {
      Log.w(TAG, "FrameTime is reset, need to load watchface again");
      return;
    }

    frameListeners.add(listener);

    // Resetting lastFrameTime makes the first tick after a restart report 0 instead of the idle
    // gap.
    if (!running) {
      lastFrameTime = 0;
      this.timer.start();
      running = true;
    }
  }

  public void removeFrameListener(FrameListener listener) {
    if (this.timer == null) {
      Log.w(TAG, "FrameTime is reset, need to load watchface again");
      return;
    }

    frameListeners.remove(listener);

    // A listener added twice stays registered until it is removed twice, since remove drops one
    // entry.
    if (frameListeners.size() < 1) {
      this.timer.stop();
      running = false;
    }
  }
}
