/*
 * Paint effect that sets a shadow layer of the effect color directly under the text, with no
 * offset, blurred by radius, and reports a shadow.
 */
package watch.text.element.effect;

import watch.text.element.TextStyle;

public class ShadowEffect extends PaintEffect {
    public float radius;

    public ShadowEffect(int color, float radius) {
        super(color);
        this.radius = radius;
    }

    @Override
    public TextStyle apply(TextStyle paint) {
        paint.setShadowLayer(this.radius, 0, 0, this.color);
        return paint;
    }

    @Override
    public boolean hasShadow() {
        return true;
    }
}
