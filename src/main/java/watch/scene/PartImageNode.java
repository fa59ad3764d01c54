/*
 * Shows one image chosen from its visible DrawableSource descendants, scaled to the node bounds.
 * On every frame onDraw re-queries the sources. It marks the node dirty when the chosen drawable
 * changes or an animated drawable is still running. In cached mode it repaints offscreen only when
 * dirty or when the template matrix moved; otherwise it draws the image straight onto the canvas
 * under the node matrix. toBitmap turns the drawable into a bitmap of the bounds size.
 */
package watch.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Objects;

import watch.scene.image.DrawableSource;

public class PartImageNode extends BaseNode implements Parent {
  public Drawable drawable = null;
  /**
   * Used only for the cached redraw into offscreen, where it filters the image under the node
   * matrix.
   */
  public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  /**
   * Snapshot of the template matrix used to spot template changes; null when the node had no
   * template.
   */
  public Matrix drawMatrix = null;

  @Override
  public void markDirty(NotifyingNode requestSource) {
    // Unlike MatrixNode this only invalidates; dirty is set in onDraw when the chosen drawable
    // changes.
    this.invalidate(false);
  }

  @Override
  public boolean onDraw(Canvas canvas) {
    // Pick the drawable from the visible image sources
    this.visitMatching((node) -> {
      if (node instanceof DrawableSource) {
        DrawableSource s = (DrawableSource) node;
        Rect bound = getBounds();
        Drawable candidate = s.getDrawable(bound.width(), bound.height());
        // Each visible source replaces the choice when its drawable differs, so the last source
        // visited wins, and a new drawable forces a cached repaint.
        if (!Objects.equals(drawable, candidate)) {
          dirty = true;
          drawable = candidate;
        }
        else if (drawable instanceof AnimatedImageDrawable) {
          AnimatedImageDrawable ad = (AnimatedImageDrawable) drawable;
          if (ad.isRunning()) {
            dirty = true;
          }
        }
      }
      return true;
    }, SceneElement::isVisible);

    // No visible source supplied a drawable, so nothing is drawn and the call still reports true.
    if (drawable == null) {
      return true;
    }

    if (this.cached) {
      // Check whether the template matrix changed
      boolean matrixChanged = drawMatrix != null && !drawMatrix.equals(this.template.matrix);
      if (this.dirty || matrixChanged) {
        setSize(canvas.getWidth(), canvas.getHeight());
        // The image is drawn once into offscreen; later frames reuse buffer until the node is
        // dirty again or the template matrix moves.
        offscreen.drawBitmap(toBitmap(drawable), matrix, paint);
        applyMatrix(this.matrix);
        this.dirty = false;

        // Update the drawing matrix for the image node
        if (matrixChanged) {
          drawMatrix.set(this.template.matrix);
        }
      }
      canvas.drawBitmap(buffer, 0, 0, nodePaint);
    }
    else {
      // Direct drawing converts the drawable again on every frame and uses nodePaint rather than
      // the filtering paint.
      canvas.drawBitmap(toBitmap(drawable), matrix, this.nodePaint);
    }

    return true;
  }

  public final Bitmap toBitmap(Drawable source) {
    Rect bound = this.getBounds();
    int width = bound.width();
    int height = bound.height();

    // A bitmap drawable already at the bounds size is used as is; anything else is rasterized,
    // e.g. a 100x100 bitmap on 200x200 bounds is stretched into a new 200x200 bitmap.
    if ((source instanceof BitmapDrawable
            && (source.getIntrinsicWidth() == width && source.getIntrinsicHeight() == height))) {
      return ((BitmapDrawable) source).getBitmap();
    }

    Bitmap b =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    // setBounds resizes the drawable itself, so it stays sized to this node after the call.
    source.setBounds(new Rect(0, 0, width,  height));
    source.draw(c);

    return b;
  }

  public PartImageNode(SceneElement template) {
    super(template);

    // Remember the template matrix to detect later changes
    if (this.template != null) {
      this.drawMatrix = new Matrix(this.template.matrix);
    }
  }
}
