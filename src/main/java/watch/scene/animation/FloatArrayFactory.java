package watch.scene.animation;

import java.util.function.IntFunction;

/**
 * Array constructor for Stream.toArray, so the result is a Float[].
 */
public final class FloatArrayFactory implements IntFunction<Float[]> {
  public static final FloatArrayFactory INSTANCE = new FloatArrayFactory();

  @Override
  public final Float[] apply(int value) {
    return new Float[value];
  }

  private FloatArrayFactory() {
  }
}
