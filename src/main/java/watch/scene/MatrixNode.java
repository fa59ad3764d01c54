/*
 * Draws its subtree as a flat list of CanvasParts built by NodeBuilder descendants. collectParts
 * asks each child to collect with a visibility filter and builds one part per builder, sized to
 * the node bounds. drawChildren then paints each part under this node's matrix. In cached mode
 * onDraw repaints offscreen only when the node is dirty or the template matrix differs from the
 * snapshot in transform, then draws buffer. Otherwise parts are rebuilt and drawn straight onto
 * the canvas on every frame. markDirty, called by children, sets dirty and invalidates.
 */
package watch.scene;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import watch.scene.builder.NodeBuilder;
import watch.scene.builder.Property;
import watch.scene.part.CanvasPart;

import java.util.ArrayList;
import java.util.function.Predicate;

public class MatrixNode extends BaseNode implements Parent{
  /**
   * Snapshot of the template matrix, taken at construction and refreshed after a cached repaint;
   * stays null when there was no template, which turns off change detection.
   */
  public Matrix transform = null;

  @Override
  public void markDirty(NotifyingNode requestSource) {
    this.dirty = true;
    this.invalidate(false);
  }

  @Override
  public boolean onDraw(Canvas canvas) {
    if (this.cached) {
      // Matrix.equals compares values, so a template matrix edited in place since the snapshot
      // counts as a change.
      boolean matrixChanged = transform != null && !transform.equals(this.template.matrix);
      if (this.dirty || matrixChanged) {
        setSize(canvas.getWidth(), canvas.getHeight());
        ArrayList<CanvasPart> parts = this.collectParts();
        drawChildren(offscreen, parts);

        applyMatrix(this.matrix);
        this.dirty = false;

        // Update the transform matrix
        if (matrixChanged) {
          // Re-syncing the snapshot lets later frames reuse buffer until the template matrix
          // changes again.
          this.transform.set(this.template.matrix);
        }
      }
      canvas.drawBitmap(buffer, 0, 0, nodePaint);
    }
    else {
      ArrayList<CanvasPart> parts = this.collectParts();
      drawChildren(canvas, parts);
    }
    return true;
  }

  public final void drawChildren(Canvas canvas, ArrayList<CanvasPart> parts) {
    for (CanvasPart part : parts) {
      canvas.save();
      // Each part starts from this node's matrix, and save and restore undo whatever a part
      // changes before the next one draws.
      canvas.setMatrix(matrix);
      part.draw(canvas);
      canvas.restore();
    }
  }

  @Override
  public void addChild(SceneElement element) {
    this.children.add(element);
  }

  public MatrixNode(SceneElement template) {
    super(template);

    // Remember the template matrix to detect later changes
    if (this.template != null) {
      this.transform = new Matrix(this.template.matrix);
    }
  }

  public final ArrayList<CanvasPart> collectParts() {
    // Cached drawing builds parts at full alpha 255; direct drawing uses the node opacity, rounded
    // when each builder's property is applied.
    float alpha = this.cached ? 255f : this.getOpacity();

    NodeVisitor visitor = new NodeVisitor() {
      @Override
      public void apply(SceneElement node, Object context) {
        Property target = (Property) context;
        NodeBuilder builder = (NodeBuilder) node;
        builder.applyProperty(target, Math.round(alpha));
      }

      @Override
      public Object collect(SceneElement node, Object context) {
        if (node instanceof NodeBuilder) {
          NodeBuilder builder = (NodeBuilder) node;
          @SuppressWarnings("unchecked")
          ArrayList<CanvasPart> previous = (ArrayList<CanvasPart>) context;
          // The incoming list is copied rather than extended, so the list passed in is left
          // unchanged; a builder that returns no part keeps the same list.
          ArrayList<CanvasPart> next = previous;

          Rect bound = getBounds();
          // Parts are laid out in a rectangle at the origin with the node's width and height.
          CanvasPart p = builder.build(new RectF(0,0 , bound.width(), bound.height() ));
          if (p != null) {
            next = new ArrayList<>();
            next.addAll(previous);
            next.add(p);
          }

          return next;
        } else {
          // Elements that are not builders contribute null rather than a list.
          return null;
        }
      }
    };

    Predicate<Object> visible = new Predicate<Object>() {
      @Override
      public boolean test(Object o) {
        SceneElement node = (SceneElement) o;
        return node.isVisible();
      }
    };

    ArrayList<CanvasPart> result = new ArrayList<>();

    for (SceneElement child : children) {
      // Parts are appended in child order, so later children draw over earlier ones.
      ArrayList<CanvasPart> list = (ArrayList<CanvasPart>) child.collectMatching(visitor, visible, null);
      result.addAll(list);
    }

    return result;
  }
}
