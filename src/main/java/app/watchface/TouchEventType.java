/*
 * Kinds of touch passed to the named handlers of RenderContext.Actions.
 */
package app.watchface;

public enum TouchEventType {
  NONE,
  TOUCH_PRESS,
  TOUCH_RELEASE,
  TAP,
  DOUBLE_TAP
}
