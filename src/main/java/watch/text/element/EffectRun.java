package watch.text.element;

import watch.text.element.effect.PaintEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * A run drawn with the paint effects of its element (stroke, shadows).
 */
public class EffectRun extends TextRun {
    public final List<PaintEffect> effects;

    public EffectRun(String text, List<PaintEffect> effects) {
        super(text);
        this.effects = effects;
    }

    // One style per effect, each a copy of the base.
    public List<TextStyle> effectStyles(TextStyle base) {
        List<TextStyle> styles = new ArrayList<>();
        for (PaintEffect effect : effects) {
            // Styles follow the order of the effects.
            styles.add(effect.applyTo(base));
        }
        return styles;
    }

    public boolean isSingleStyle() {
        // Exactly one; a run with no effects is not single-style.
        return effects.size() == 1;
    }
}
