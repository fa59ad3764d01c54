/*
 * Progress follows piecewise-linear keyframes instead of the start-to-end mapping. For a
 * RotationAnimation, start builds three keyframes for a half-turn that begins at endProgress and
 * runs 180 degrees in the set direction. When the turn wraps, it crosses 0 at its own keyframe.
 * Other subclasses must supply keyframes themselves, or seek jumps to endProgress. seek finds the
 * segment holding the fraction and blends its two endpoint values.
 */
package watch.scene.animation;

import android.animation.Keyframe;
import android.util.Log;
import android.view.animation.Interpolator;

import b.s.w;

public abstract class KeyframeAnimation extends Animation {
  public Keyframe keyframes[];

  @Override
  public void start() {
    // Only rotations get keyframes here; other subclasses keep whatever keyframes they set.
    if (this instanceof RotationAnimation) {
      keyframes = new Keyframe[] {null, null, null};
      float start = endProgress;
      // Angles above 360 are reduced by one turn only, e.g. 400 becomes 40.
      if (start > 360) {
        start -= 360;
      }
      // Set up the key frames
      keyframes[0] = Keyframe.ofFloat(0, start);

      float end;
      if (direction == RotationDirection.CLOCKWISE) {
        end = start + 180;
        if (start > 180) {
          // For example, start 270 is taken as -90, reaches 0 at fraction 0.5 and ends at 90, so
          // the blend keeps turning clockwise.
          keyframes[0] = Keyframe.ofFloat(0, start - 360);
          keyframes[1] = Keyframe.ofFloat((360 - start) / 180, 0);
          end -= 360;
        } else {
          // No wrap: the middle keyframe sits halfway, e.g. start 90 gives 90, then 180 at 0.5,
          // then 270.
          keyframes[1] = Keyframe.ofFloat(0.5f, start + (end - start) / 2);
        }
      } else {
        end = start - 180;
        if (start < 180) {
          // The turn crosses 0 at fraction start/180, e.g. start 45 passes 0 at 0.25 and ends at
          // -135, keeping 180 degrees per unit of fraction.
          keyframes[1] = Keyframe.ofFloat(1 - (180 - start) / 180, 0);
        } else {
          keyframes[1] = Keyframe.ofFloat(0.5f, start + (end - start) / 2);
        }
      }
      keyframes[2] = Keyframe.ofFloat(1.0f, end);
    }
    super.start();
  }

  public KeyframeAnimation(FrameTimer timer, float duration, Interpolator interpolator, int repeatCount, String directionName, int speedLevel) {
    super(timer, duration, interpolator, repeatCount, directionName, speedLevel);
  }

  /**
   * Update progress to specified position.
   *
   * @param relativeTime Value has to from 0 to 1
   */
  @Override
  public void seek(float relativeTime) {
    // With fewer than two keyframes there is no segment, so progress snaps to endProgress.
    if (this.keyframes == null || this.keyframes.length < 2) {
      Log.w("Watch::KeyframeAnimation", "No key frames were initialized");
      this.setProgress(this.endProgress);
      return;
    }

    relativeTime = w.a(relativeTime, 0, 1);
    int segment = 0;
    // Counts keyframes strictly before the fraction, and one less is the segment's left keyframe;
    // e.g. fractions 0, 0.5 and 1 with time 0.75 give count 2, segment 1.
    for (Keyframe keyframe : keyframes) {
      if (keyframe.getFraction() < relativeTime) {
        segment++;
      }
    }
    if (segment > 0) {
      segment = segment - 1;
    }

    float t0 = this.keyframes[segment].getFraction();
    float t1 = this.keyframes[segment + 1].getFraction();
    float range = t1 - t0;

    // Linear blend of the segment's endpoint values; with keyframes (0.5, 180) and (1, 270), time
    // 0.75 gives 90 + 135 = 225.
    float a0 = (float) this.keyframes[segment].getValue() * ((t1 - relativeTime) / range);
    float a1 = (float) this.keyframes[segment + 1].getValue() * ((relativeTime - t0) / range);

    this.setProgress(a1 + a0);
  }
}
