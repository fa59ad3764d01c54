package watch.model.event;

/**
 * Gets an animation's events, such as START and END; returns whether it handled the event.
 */
public interface EventListener {
  boolean onEvent(String event);
}
