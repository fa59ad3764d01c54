package app.watchface.viewer.scene.runtime;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import watch.scene.animation.Animation;
import watch.scene.animation.FrameTimer;

/**
 * The animations of a loaded scene and the frame timer that drives them.
 */
public class SceneRuntime {
  // A Closeable whose close throws nothing.
  public interface Session extends Closeable {
    @Override
    void close();
  }

  public final List<Animation> entries = new ArrayList<>();
  public final FrameTimer frameTimer = new FrameTimer();
  /**
   * Set by start; pause leaves it true.
   */
  public boolean started = false;
  // Open from load until destroy; closing it stops the frame timer and drops its task.
  public Session session = () -> {
    // The null check makes a second close do nothing to the timer.
    if (frameTimer.timer != null) {
      frameTimer.timer.stop();
      frameTimer.timer = null;
    }
    frameTimer.frameListeners.clear();
    frameTimer.running = false;
  };

  /**
   * Only animations already in entries are started; ones added later wait for the next call.
   */
  public void start() {
    started = true;
    for (Animation entry : entries) {
      entry.start();
    }
  }

  public void pause() {
    for (Animation entry : entries) {
      entry.pause();
    }
  }
}
