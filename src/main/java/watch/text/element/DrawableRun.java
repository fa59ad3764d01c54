package watch.text.element;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.watchface.resource.ResourceCache;

import java.util.List;

/**
 * A run drawn as glyph images of a bitmap font instead of text.
 */
public class DrawableRun extends TextRun {
    public final List<Drawable> drawables;

    public DrawableRun(List<Drawable> drawables, String text) {
        super(text);
        this.drawables = drawables;
    }

    // A run whose style has a bitmap font is drawn as images.
    public static boolean accepts(TextRun run) {
        // A run with no style is never drawn as images.
        return run.style != null && run.style.hasDrawables();
    }

    // The glyphs side by side, centred on the baseline's line like text.
    @Override
    public void measure(TextStyle paint) {
        // paint is not used; the size comes from the glyphs. For example, glyphs 10x20 and 12x24
        // give bounds (0, -24, 22, 0).
        int width = 0;
        int height = 0;
        for (Drawable drawable : drawables) {
            Rect glyph = ResourceCache.boundsOf(drawable);
            width += glyph.width();
            height = Math.max(height, glyph.height());
        }
        bounds = new Rect(0, -height, width, 0);
    }
}
