package watch.text.element;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Paint of a text run, with an optional bitmap font: a glyph image per character.
 */
public class TextStyle extends Paint {
    public Map<Character, Drawable> bitmapFont;

    /**
     * The bitmap font map is shared by reference with a TextStyle source, not copied. A plain
     * Paint source leaves bitmapFont null.
     */
    public TextStyle(Paint paint) {
        super(paint);
        if (paint instanceof TextStyle) {
            this.bitmapFont = ((TextStyle) paint).bitmapFont;
        }
    }

    public boolean hasDrawables() {
        return bitmapFont != null;
    }

    // The glyph images of the text's characters; characters without a glyph are left out.
    public List<Drawable> drawablesFor(String text) {
        List<Drawable> drawables = new ArrayList<>();
        if (bitmapFont == null) return drawables;
        // Lookup is per UTF-16 char, so a character outside the Basic Multilingual Plane never
        // matches a single Character key.
        for (char c : text.toCharArray()) {
            Drawable glyph = bitmapFont.get(c);
            if (glyph != null) drawables.add(glyph);
        }
        return drawables;
    }
}
