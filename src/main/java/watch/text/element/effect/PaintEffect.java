/*
 * Base for effects that change a TextStyle: apply edits the style it is given, while applyTo runs
 * apply on a new copy and leaves the argument alone.
 */
package watch.text.element.effect;

import watch.text.element.TextStyle;

public abstract class PaintEffect {
    public int color;

    public PaintEffect(int color) {
        this.color = color;
    }

    public TextStyle applyTo(TextStyle paint) {
        return this.apply(new TextStyle(paint));
    }

    public abstract TextStyle apply(final TextStyle paint);
    public abstract boolean hasShadow();
}
