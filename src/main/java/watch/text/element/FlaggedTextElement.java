package watch.text.element;

import android.graphics.Paint;

import watch.scene.NodeVisitor;
import watch.scene.SceneElement;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * Element that adds the underline paint flag to the style passed to all its children.
 */
public class FlaggedTextElement extends TextElement {

    public FlaggedTextElement(SceneElement parent) {
        super(parent);
    }

    @Override
    public ArrayList<TextRun> collectMatching(NodeVisitor visitor, Predicate<SceneElement> predicate, TextStyle style) {
        final ArrayList<TextRun> results = new ArrayList<>();

        // current condition specifies only that 'this' element matches
        if (predicate.test(this)) {
            visitor.visit(this, style);

            // The flag is ORed into a copy, so other flags already set on the incoming style are
            // kept and the caller's style is left as it was.
            final TextStyle modifiedStyle = new TextStyle(style);
            modifiedStyle.setFlags(modifiedStyle.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            return this.collectChildren(visitor, predicate, modifiedStyle);
        } else {
            // if none of the conditions were met just return an empty array list
            return results;
        }
    }

    @Override
    public void update() {

    }
}
