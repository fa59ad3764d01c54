package watch.text.element;

import android.graphics.Rect;

/**
 * A piece of text with its style and measured bounds; bounds.right is its advance.
 */
public class TextRun implements Cloneable {
    public String text;
    public TextStyle style;
    public Rect bounds = new Rect();
    public boolean dirty = true;

    public TextRun(String text) {
        this.text = text;
    }

    public void setText(String text) {
        // Null-safe compare: only a real change marks dirty. Without a style, measuring waits for
        // applyStyle.
        if (text == null ? this.text != null : !text.equals(this.text)) {
            this.text = text;
            dirty = true;
            if (style != null) measure(style);
        }
    }

    // Takes a copy of the style and measures with it.
    public void applyStyle(TextStyle style) {
        // A copy, so later changes to the caller's style do not reach this run.
        this.style = new TextStyle(style);
        measure(this.style);
    }

    // Bounds from 0 to the advance width, with the text's ink top and bottom.
    public void measure(TextStyle paint) {
        Rect ink = new Rect();
        // Null text measures as empty, giving zero width.
        String measured = text == null ? "" : text;
        paint.getTextBounds(measured, 0, measured.length(), ink);
        // The advance is rounded up: 10.2 gives 11.
        bounds = new Rect(0, ink.top, (int) Math.ceil(paint.measureText(measured)), ink.bottom);
    }

    @Override
    public Object clone() {
        try {
            // A shallow copy shares text and style; bounds is copied because Rect can be changed.
            TextRun copy = (TextRun) super.clone();
            copy.bounds = new Rect(bounds);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since this class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
