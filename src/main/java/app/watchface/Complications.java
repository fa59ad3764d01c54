/*
 * Holds one shared static complication definition whose arguments name a step-count data type and
 * a short-text type; it is built once, when the class loads.
 */
package app.watchface;

import app.watchface.viewer.data.ComplicationDefinition;

import java.util.Arrays;

public class Complications {

  public static final ComplicationDefinition stepComplication =
      new ComplicationDefinition(
          0,
          "COMPLICATION.internal_step_complication",
          Arrays.asList("SHORT_TEXT"),
          "STEP_COUNT",
          "SHORT_TEXT",
          false,
          0,
          0,
          0,
          0);
}
