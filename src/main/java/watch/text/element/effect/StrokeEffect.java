/*
 * Paint effect that turns a text style into an outline: the effect color replaces the paint color,
 * the paint style becomes STROKE with the given width, and it reports no shadow.
 */
package watch.text.element.effect;

import android.graphics.Paint;

import watch.text.element.TextStyle;

public class StrokeEffect extends PaintEffect {

    public float strokeWidth;

    public StrokeEffect(int color, float strokeWidth) {
        super(color);
        this.strokeWidth = strokeWidth;
    }

    @Override
    public TextStyle apply(final TextStyle paint) {
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
        return paint;
    }

    @Override
    public boolean hasShadow() {
        return false;
    }
}
