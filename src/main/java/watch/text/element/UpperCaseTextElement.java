/*
 * Text node whose withSpan upper-cases, in place and in the default locale, every run with
 * non-empty text in the list it returns, including runs the caller passed in.
 */
package watch.text.element;

import watch.scene.SceneElement;

import java.util.ArrayList;

public class UpperCaseTextElement extends TextElement {

    public UpperCaseTextElement(SceneElement parent) {
        super(parent);
    }

    @Override
    public ArrayList<TextRun> withSpan(ArrayList<TextRun> runs) {
        final ArrayList<TextRun> allRuns = super.withSpan(runs);
        for (final TextRun span : allRuns) {
            if (span.text != null && !span.text.isEmpty()) {
                span.setText(span.text.toUpperCase());
            }
        }
        return allRuns;
    }

    @Override
    public void update() {

    }
}
