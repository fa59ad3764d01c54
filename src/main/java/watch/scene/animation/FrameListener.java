/*
 * Receives the milliseconds since the previous frame tick, zero on the first tick.
 */
package watch.scene.animation;

public interface FrameListener {

  void onFrame(long frameTimeDeltaMs);
}
