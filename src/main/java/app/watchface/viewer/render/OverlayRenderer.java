package app.watchface.viewer.render;

import app.watchface.RenderContext;

/**
 * Draws over the face for documents that need outside packages; it holds the viewer's context.
 */
public class OverlayRenderer {
  public final RenderContext context;

  /**
   * Keeps the given context; this class adds no drawing of its own.
   */
  public OverlayRenderer(RenderContext context) {
    this.context = context;
  }
}
