package watch.scene;

import android.graphics.Matrix;

/**
 * Work done on each element of a dispatch, with the element's matrix from the root.
 */
public interface SceneAction {
  /**
   * The children's matrices start from this one, so changing it changes them too.
   */
  void apply(SceneElement element, Matrix matrix);
}
