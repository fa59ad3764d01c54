/*
 * Time-based progress animation driven by a FrameTimer. start registers it as a frame listener. On
 * each tick onFrame adds up elapsed time and, once enough has built up, maps time over duration
 * through the interpolator and seek into the startProgress to endProgress range. setProgress then
 * notifies the AnimationListeners. Past the duration it either restarts the clock for another pass
 * or finishes, jumping to endProgress and dispatching END to the event callbacks. pause, stop and
 * finish detach it from the timer.
 */
package watch.scene.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

import watch.model.event.AnimationTarget;
import watch.model.event.EventListener;

import b.s.w;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Animation implements AnimationTarget, FrameListener {

  public enum RotationDirection { NONE, CLOCKWISE, COUNTER_CLOCKWISE}

  public final RotationDirection direction;
  public final FrameTimer frameTimer;
  /**
   * Minimum accumulated milliseconds between progress updates, derived from speedLevel in the
   * constructor.
   */
  public final long frameDelay;
  public final Interpolator interpolator;
  public final long durationMs;
  public final int repeatLimit;
  /**
   * When set, the next start jumps to endProgress once instead of running; AnimationOwner.play
   * sets it.
   */
  public boolean pendingRestart = false;
  public final List<EventListener> callbacks = new ArrayList<>();
  public float progress = 0;
  public float startProgress = 0;
  public float endProgress = 1;
  public final ArrayList<AnimationListener> listeners = new ArrayList<>();

  // 0 stopped, 1 paused, 2 running on the frame timer
  public int state = 0;
  /**
   * Elapsed animation time in ms for the current pass.
   */
  public long time = 0;
  /**
   * Frame time collected since the last progress update.
   */
  public long accumulatedFrameTime = 0;
  public int repetition = 0;

  public void start() {
    // Detaching first keeps a restart from registering the same listener twice.
    if (this.state == 2) {
      this.frameTimer.removeFrameListener(this);
    }
    this.state = 0;

    // A pending restart clears the flag and snaps to the end without starting the timer or
    // dispatching START.
    if (pendingRestart) {
      pendingRestart = false;
      setProgress(endProgress);
      return;
    }

    this.time = 0;
    this.repetition = 0;

    if (this.state != 2) {
      this.accumulatedFrameTime = 0;
      this.frameTimer.addFrameListener(this);
      this.state = 2;
    }

    this.dispatchEvent("START");
  }

  public void pause() {
    if (this.state == 2) {
      this.frameTimer.removeFrameListener(this);
      this.state = 1;
    }
  }

  public void finish(boolean abrupt) {
    // Only an abrupt finish snaps to endProgress and dispatches END; finish(false) just detaches,
    // like stop.
    if (abrupt) {
      setProgress(endProgress);
      this.dispatchEvent("END");
    }

    if (this.state == 2) {
      this.frameTimer.removeFrameListener(this);
    }

    this.state = 0;
  }

  @Override
  public void onFrame(long frameDeltaMs) {
    this.accumulatedFrameTime += frameDeltaMs;

    // The animation is applied at a fixed time period
    if (frameDeltaMs == 0 || this.accumulatedFrameTime >= this.frameDelay) {
      this.time += this.accumulatedFrameTime;
      // relativeTime can pass 1 on the update that crosses durationMs, and the interpolator
      // receives that value.
      float relativeTime = ((float) this.time) / this.durationMs;
      this.seek(this.interpolator.getInterpolation(relativeTime));
      this.accumulatedFrameTime = 0;
    }

    if (this.time > this.durationMs) {
      // repeatLimit counts extra passes: 0 plays once and 2 plays three times; the pass after the
      // last sets progress to endProgress, dispatches END and then calls onFinish on each
      // listener.
      if (repeatLimit >= 0) {
        if (++repetition > repeatLimit) {
          this.finish(true);

          for (AnimationListener item : listeners) {
            item.onFinish(this);
          }

          return;
        }
      }
      // A repeat still to come and -1 restart the clock; other negative limits keep time beyond
      // the duration.
      if (repeatLimit >= -1) {
        this.time = 0;
      }
    }
  }

  /**
   * Maps an easing name to an Android interpolator; unknown names fall back to linear.
   */
  public static Interpolator createInterpolator(String name, String cubicBezierInfo) {
    Interpolator interpolator = new LinearInterpolator();
    switch (name) {
      case "EASE_OUT":
        interpolator = new DecelerateInterpolator();
        break;
      case "EASE_IN":
        interpolator = new AccelerateInterpolator();
        break;
      case "EASE_IN_OUT":
        interpolator = new AccelerateDecelerateInterpolator();
        break;
      case "OVERSHOOT":
        interpolator = new OvershootInterpolator();
        break;
      case "CUBIC_BEZIER":
        interpolator = new LinearInterpolator();
        if (cubicBezierInfo != null && !cubicBezierInfo.isEmpty()) {
          // Needs exactly four comma-separated numbers, e.g. "0.25,0.1,0.25,1" gives
          // PathInterpolator(0.25, 0.1, 0.25, 1); any other count stays linear.
          String values[] = cubicBezierInfo.split(",");
          try {
            Float[] args = Arrays.stream(values).map(Float::valueOf).toArray(FloatArrayFactory.INSTANCE);
            if (args.length == 4) {
              interpolator = new PathInterpolator(args[0], args[1], args[2], args[3]);
            }
          } catch (NumberFormatException e) {
            // A value that is not a number keeps the linear fallback.
          }
        }
    }
    return interpolator;
  }

  public void setProgress(float newProgress) {
    this.progress = newProgress;

    for (AnimationListener item : listeners) {
      item.onProgress(this);
    }
  }

  /**
   * This method sets the relative range of animation.
   *
   * @param start start position of the animation (the range could be any values)
   * @param end   end position of the animation
   */
  public void setRange(float start, float end) {
    this.startProgress = start;
    this.endProgress = end;
  }

  @Override
  public void addCallback(EventListener listener) {
    this.callbacks.add(listener);
  }

  public void setRestart(boolean restart) {
    pendingRestart = restart;
  }

  public boolean dispatchEvent(String event) {
    boolean result = false;
    for (EventListener cb : this.callbacks) {
      // Every callback runs because |= does not short-circuit; the result is true when any
      // callback handled the event.
      result |= cb.onEvent(event);
    }
    return result;
  }

  public void seek(float relativeTime) {
    // Maps the fraction into the range, e.g. start 0, end 360 and 0.25 give progress 90.
    this.setProgress(this.startProgress + relativeTime * (this.endProgress - startProgress));
  }

  public void stop() {
    if (this.state == 2) {
      this.frameTimer.removeFrameListener(this);
    }

    this.state = 0;
  }

  public Animation(FrameTimer timer, float duration, Interpolator interpolator, int repeatCount, String directionName, int speedLevel) {
    this.interpolator = interpolator;
    // Seconds to milliseconds, truncated: 1.5 gives 1500.
    this.durationMs = (long) (duration * 1000);
    this.repeatLimit = repeatCount;
    // Enum valueOf throws IllegalArgumentException for any name other than NONE, CLOCKWISE or
    // COUNTER_CLOCKWISE.
    this.direction = RotationDirection.valueOf(directionName);
    // For example, a result of 10 from w.a gives 1000 / 10 * 0.8 = 80 ms between updates.
    this.frameDelay = (int) (1000f / w.a(speedLevel, 1f, 15f) * 0.8f);
    this.frameTimer = timer;
  }
}
