package watch.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.watchface.RenderContext;
import app.watchface.TouchEventType;
import watch.text.element.TextRun;
import watch.text.element.TextStyle;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * A drawable element with bounds in its parent's space, a rotation about its centre, an opacity,
 * an optional offscreen buffer and an optional action run on a tap.
 */
public abstract class Node extends SceneElement {
  // outlines each node's bounds when set
  public static boolean debugRectEnabled = false;

  /**
   * Starts dirty so the first draw builds the node's content.
   */
  public boolean dirty = true;
  public boolean cached = false;
  public boolean touchHandled = false;
  /**
   * Bitmap filtering smooths the buffer when it is drawn scaled or rotated.
   */
  public final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  public Bitmap buffer;
  public Canvas offscreen;
  // the matrix the buffer's content was drawn with
  public final Matrix bufferMatrix = new Matrix();
  public final Rect nodeBounds = new Rect();
  public float rotation = 0;
  public float opacity = 1;
  public String action;
  public RenderContext renderContext;

  public Node(SceneElement template) {
    super(template);
  }

  public abstract boolean onDraw(Canvas canvas);

  @Override
  public boolean isNode() {
    return true;
  }

  @Override
  public void requestRedraw() {
    invalidate(true);
  }

  // A node draws its own parts, so a group above it collects nothing from it.
  @Override
  public ArrayList<TextRun> collectMatching(
      NodeVisitor visitor, Predicate<SceneElement> predicate, TextStyle style) {
    return new ArrayList<>();
  }

  public Rect getBounds() {
    // A copy; changing it does not move the node.
    return new Rect(nodeBounds);
  }

  public void setBounds(int left, int top, int right, int bottom) {
    nodeBounds.set(left, top, right, bottom);
  }

  // Opacity as an alpha from 0 to 255.
  public float getOpacity() {
    // Not clamped: opacity 0.5 gives 127.5, which render rounds to 128.
    return opacity * 255f;
  }

  @Override
  public Matrix ownTransform() {
    Matrix own = new Matrix();
    own.setTranslate(nodeBounds.left, nodeBounds.top);
    // Turns about the centre in the node's own space. For example, bounds (10, 20, 50, 60) turn
    // about local (20, 20), which is (30, 40) in the parent.
    own.preRotate(rotation, nodeBounds.width() / 2f, nodeBounds.height() / 2f);
    return own;
  }

  // The matrix above this node: its parent's.
  public Matrix parentMatrix() {
    // Gives the template's own matrix, not a copy; a caller that changes it must copy it first, as
    // Layer does.
    return template != null ? template.matrix : new Matrix();
  }

  /**
   * Keeps the offscreen buffer at the given size; a kept buffer is cleared for a new drawing.
   */
  public void setSize(int width, int height) {
    // Bitmap.createBitmap rejects a width or height of 0, so sizes below 1 become 1.
    width = Math.max(width, 1);
    height = Math.max(height, 1);
    if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
      buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      offscreen = new Canvas(buffer);
    } else {
      // CLEAR mode empties the pixels; a transparent colour drawn in the default mode would change
      // nothing.
      offscreen.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }
  }

  public void applyMatrix(Matrix matrix) {
    bufferMatrix.set(matrix);
  }

  // Marks the node dirty when asked and tells the viewer's listener to redraw.
  public void invalidate(boolean markDirty) {
    // With markDirty false, the node's content is kept and only a redraw is asked for.
    if (markDirty) dirty = true;
    if (renderContext != null && renderContext.listener != null) {
      renderContext.listener.invalidate();
    }
  }

  /**
   * Sets the matrix from the parent's and this node's own transform, then draws. Returns false
   * for an invisible node, so its subtree is skipped.
   */
  public boolean render(Canvas canvas) {
    // An invisible node leaves its matrix as last drawn.
    if (!isVisible()) return false;
    // Parents must render before their children, whose parentMatrix reads this matrix.
    matrix.set(parentMatrix());
    matrix.preConcat(ownTransform());
    nodePaint.setAlpha(Math.round(getOpacity()));
    boolean drawn = onDraw(canvas);
    if (debugRectEnabled) {
      Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
      outline.setStyle(Paint.Style.STROKE);
      outline.setColor(Color.MAGENTA);
      canvas.save();
      canvas.concat(matrix);
      // Drawn from (0, 0) because matrix already holds the translation to the node's place.
      canvas.drawRect(0, 0, nodeBounds.width(), nodeBounds.height(), outline);
      canvas.restore();
    }
    return drawn;
  }

  /**
   * Runs the action of a visible node hit by a TAP at (x, y), once per dispatch; matrix maps the
   * element's space to the tap's.
   */
  public void handleTouch(
      float x, float y, TouchEventType type, SceneElement element, Matrix matrix) {
    // Once touchHandled is set, the rest of the dispatch runs no actions, so only the first node
    // hit acts.
    if (touchHandled || type != TouchEventType.TAP || !(element instanceof Node)) return;
    Node node = (Node) element;
    if (node.action == null || !node.isVisible()) return;
    Matrix inverse = new Matrix();
    // A matrix that cannot be inverted, such as one scaled to zero, cannot map the tap, so it is
    // ignored.
    if (!matrix.invert(inverse)) return;
    float[] point = {x, y};
    inverse.mapPoints(point);
    // The hit test runs in the node's own space, so rotation is honoured. Left and top are inside;
    // right and bottom are not.
    if (point[0] >= 0 && point[0] < node.nodeBounds.width()
        && point[1] >= 0 && point[1] < node.nodeBounds.height()) {
      touchHandled = true;
      // Runs through this node's context, not the hit node's; it must not be null here.
      renderContext.actions.run(node.action, type);
    }
  }

  // Called as each element's dispatch ends; once the whole tree is done, a handled tap redraws.
  public void finishTouch(SceneElement element) {
    // after runs once a subtree is done, so the element equals this node only at the end of this
    // node's own dispatch.
    if (element == this && touchHandled) {
      invalidate(false);
    }
  }
}
