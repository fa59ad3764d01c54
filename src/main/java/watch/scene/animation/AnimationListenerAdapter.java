package watch.scene.animation;

/**
 * Lets listeners implement only onProgress by giving onFinish an empty body.
 */
public abstract class AnimationListenerAdapter implements AnimationListener {
  @Override
  public void onFinish(Animation animation) {}
}
