package watch.scene;

/**
 * An element that its children tell of their changes.
 */
public interface Parent {
  /**
   * requestSource is the reporting child; Layer ignores it, and text building passes null.
   */
  void markDirty(NotifyingNode requestSource);

  void addChild(SceneElement element);
}
