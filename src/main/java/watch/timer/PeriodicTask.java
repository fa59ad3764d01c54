/*
 * Schedules the subclass's run() on the main looper through one shared tick runnable. start clears
 * any pending tick, sets running and posts the first tick after delay. Each tick calls run() and
 * then reposts itself after period, but only while running is still true. stop clears the flag and
 * removes any tick that is waiting.
 */
package watch.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs run() after delay ms, then every period ms, on the main looper until stopped.
 */
public abstract class PeriodicTask implements Runnable {
  public final long delay;
  public final long period;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public boolean running = false;

  public final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!running) return;
      PeriodicTask.this.run();
      if (running) handler.postDelayed(this, period);
    }
  };

  public PeriodicTask(long delay, long period) {
    this.delay = delay;
    this.period = period;
  }

  public void start() {
    handler.removeCallbacks(tick);
    running = true;
    handler.postDelayed(tick, delay);
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
