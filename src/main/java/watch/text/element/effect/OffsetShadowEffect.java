/*
 * Paint effect that puts a shadow of the effect color, offset by dx and dy and blurred by
 * blurRadius, under the text.
 */
package watch.text.element.effect;

import watch.text.element.TextStyle;

public class OffsetShadowEffect extends PaintEffect {
    public float dx;
    public float dy;
    public float blurRadius;

    public OffsetShadowEffect(int color, float dx, float dy, float blurRadius) {
        super(color);
        this.dx = dx;
        this.dy = dy;
        this.blurRadius = blurRadius;
    }

    @Override
    public TextStyle apply(TextStyle paint) {
        // With both offsets zero no shadow layer is set and the style comes back unchanged, yet
        // hasShadow still returns true.
        if (this.dx != 0 || this.dy != 0) {
            paint.setShadowLayer(this.blurRadius, this.dx, this.dy, this.color);
        }

        return paint;
    }

    @Override
    public boolean hasShadow() {
        return true;
    }
}
