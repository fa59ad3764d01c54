/*
 * Half-turn keyframe rotation that runs 30 s linearly and plays once, with NONE treated as
 * CLOCKWISE. Any direction other than clockwise stores negated angles, so setRange(30, 90) keeps
 * -30 and -90.
 */
package watch.scene.animation;

import android.view.animation.LinearInterpolator;

public class RotationAnimation extends KeyframeAnimation {
  public RotationAnimation(FrameTimer timer, String directionName, int speedLevel) {
    super(timer, 30f, new LinearInterpolator(), 0, (directionName.equals("NONE") ? "CLOCKWISE" : directionName), speedLevel);
  }

  @Override
  public void setRange(float start, float end) {
    if (this.direction == Animation.RotationDirection.CLOCKWISE) {
      this.startProgress = start;
      this.endProgress = end;
    }
    else {
      this.startProgress = -start;
      this.endProgress = -end;
    }
  }
}
