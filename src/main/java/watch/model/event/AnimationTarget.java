package watch.model.event;

/**
 * Something that sends events to the callbacks added to it.
 */
public interface AnimationTarget {
  void addCallback(EventListener listener);
}
