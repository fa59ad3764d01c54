package app.watchface.viewer.data;

import java.util.List;

/**
 * A complication slot: its data key, the types it accepts, its default data and its bounds.
 */
public class ComplicationDefinition {
  public final int id;
  // key prefix of the slot's values, e.g. "COMPLICATION.internal_step_complication"
  public final String key;
  public final List<String> supportedTypes;
  public final String defaultProvider;
  public final String defaultType;
  // true when the provider can't be changed by the user
  public final boolean fixed;
  public final int left;
  public final int top;
  public final int right;
  public final int bottom;

  /**
   * supportedTypes is stored as passed, so later changes to that list show here.
   */
  public ComplicationDefinition(
      int id,
      String key,
      List<String> supportedTypes,
      String defaultProvider,
      String defaultType,
      boolean fixed,
      int left,
      int top,
      int right,
      int bottom) {
    this.id = id;
    this.key = key;
    this.supportedTypes = supportedTypes;
    this.defaultProvider = defaultProvider;
    this.defaultType = defaultType;
    this.fixed = fixed;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }
}
