/*
 * Receives each progress update of an Animation and its end after the last pass.
 */
package watch.scene.animation;

public interface AnimationListener {

  void onProgress(Animation animation);

  void onFinish(Animation animation);
}
