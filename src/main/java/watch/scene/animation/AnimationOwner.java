/*
 * Holds an optional Animation; play makes it jump to its end at its next start, or sets pending if
 * none is attached.
 */
package watch.scene.animation;

public abstract class AnimationOwner {
  public boolean pending = false;
  public Animation animation = null;

  public void play() {
    if (this.animation != null) {
      this.animation.setRestart(true);
    }
    else {
      this.pending = true;
    }
  }
}
