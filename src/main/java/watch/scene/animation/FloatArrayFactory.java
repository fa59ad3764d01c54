package watch.scene.animation;

import java.util.function.IntFunction;

/**
 * Array constructor for Stream.toArray, so the result can be cast to Float[].
 */
public final class FloatArrayFactory implements IntFunction {
  public static final FloatArrayFactory INSTANCE = new FloatArrayFactory();

  @Override
  public final Object apply(int value) {
    return new Float[value];
  }

  private FloatArrayFactory() {
  }
}
