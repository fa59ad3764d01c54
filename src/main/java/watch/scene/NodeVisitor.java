package watch.scene;

import java.util.ArrayList;

/**
 * Applies a context to each visited element and collects a result from it.
 */
public abstract class NodeVisitor {
  public abstract void apply(SceneElement node, Object context);

  // Returns the new result for the node, or null to keep the list as it is.
  public abstract Object collect(SceneElement node, Object context);

  /**
   * Only applies the context; collecting happens in combine.
   */
  public void visit(SceneElement node, Object context) {
    apply(node, context);
  }

  @SuppressWarnings("unchecked")
  public <T> ArrayList<T> combine(SceneElement node, ArrayList<T> list) {
    Object result = collect(node, list);
    // The unchecked cast holds only if collect returns an ArrayList of the same element type.
    return result != null ? (ArrayList<T>) result : list;
  }
}
