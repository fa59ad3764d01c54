/*
 * Text nodes in a scene tree, each holding at most one TextRun whose text can be a resource name
 * resolved through the resource cache. registerLocaleListener must run once before the node counts
 * as ready. It swaps a resource name for the looked-up string, subscribes to locale changes when
 * there is a resource name or the LANGUAGE_CHANGED flag, calls update and sets initialized, which
 * isReady requires. Locale events re-resolve the text and then notify the parent. collectMatching
 * visits a matching node and recurses into its children, and withSpan appends a clone of this
 * node's run to a list of runs.
 */
package watch.text.element;

import app.watchface.data.DataCallback;
import app.watchface.data.DataKey;
import app.watchface.data.DataKeyFactory;
import app.watchface.data.DataManager;
import app.watchface.data.DataRequest;
import app.watchface.data.DataValue;
import app.watchface.resource.ResourceCache;
import watch.scene.NodeVisitor;
import watch.scene.NotifyingNode;
import watch.scene.SceneElement;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.function.Predicate;

public abstract class TextElement extends NotifyingNode implements DataCallback {

    /**
     * Stays false until registerLocaleListener finishes, so isReady is false for a node that was
     * never registered.
     */
    public boolean initialized = false;
    /**
     * Must be set before registerLocaleListener or resolveResourceText meets a resource name,
     * since both call getString on it.
     */
    public ResourceCache resources;

    public abstract void update();

    /**
     * Remembered so a later locale change can look the same name up again, after the span text has
     * been replaced by the resolved string.
     */
    public String resourceName;

    public EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public TextRun span;

    public TextElement(SceneElement parent) {
        super(parent);
    }

    /**
     * Order matters: the name is captured and resolved before the listener check, so a
     * resource-backed run subscribes to locale updates, and update runs only after the text is
     * final.
     */
    public final void registerLocaleListener(DataManager manager){
        final TextRun span = this.span;
        if (span != null) {
            String t = span.text;
            if (null != t && ResourceCache.isResourceName(t)) {
                this.resourceName = span.text;
                span.setText(this.resources.getString(this.resourceName));
            }
        }

        if (null != this.resourceName || this.flags.contains(Flag.LANGUAGE_CHANGED)) {

            final DataRequest request = DataKeyFactory.forKey(DataKey.LANGUAGE_LOCALE_NAME);
            manager.getProvider(request).addListener(request, this);
        }

        this.update();

        this.initialized = true;
    }

    @Override
    public ArrayList<TextRun> collectMatching(NodeVisitor visitor, Predicate<SceneElement> predicate, TextStyle style) {
        // A node that fails the predicate returns this empty list and its children are not visited
        // at all.
        final ArrayList<TextRun> results = new ArrayList<>();
        if (predicate.test(this)) {
            visitor.visit(this, style);
            return this.collectChildren(visitor, predicate, new TextStyle(style));
        }
        return results;
    }

    // default: no style changes
    public void applyStyle(TextStyle style) {
    }

    /**
     * Children are asked in order and null results are skipped; the visitor then merges this node
     * with the collected runs to give the returned list.
     */
    public ArrayList<TextRun> collectChildren(NodeVisitor visitor, Predicate<SceneElement> predicate, TextStyle style) {
        final ArrayList<TextRun> results = new ArrayList<>();
        for (SceneElement child : this.children) {
            final ArrayList<TextRun> textRuns = child.collectMatching(visitor, predicate, style);
            if (null != textRuns) {
                results.addAll(textRuns);
            }
        }
        return visitor.combine(this, results);
    }

    @Override
    public final void onEvent(DataRequest request, DataValue value) {
        // Both branches are followed by notifyParent, so any event, handled or not, tells the
        // parent to refresh.
        if (request.matches(DataKey.LANGUAGE_LOCALE_NAME)) {
            this.resolveResourceText();
        } else {
            this.onUnhandledEvent(request, value);
        }

        this.notifyParent();
    }

    public void onUnhandledEvent(DataRequest request, DataValue value) {
    }

    @Override
    public boolean isReady() {
        return this.initialized && super.isReady();
    }

    /**
     * Null text is ignored and keeps any current run; the first non-null text creates the run.
     */
    public void setText(String text) {
        if (null != text) {
            if (null == this.span) {
                this.span = new TextRun(text);
            } else {
                this.span.setText(text);
            }
        }
    }

    public void resolveResourceText() {
        // Does nothing for a node whose text was never a resource name.
        if (null != this.resourceName && null != this.span) {
            this.span.setText(resources.getString(this.resourceName));
        }
    }

    /**
     * The caller's list comes back unchanged when there is no run, or when a non-drawable run has
     * null or empty text; a DrawableRun is appended even with no text. Otherwise a new list is
     * built and a clone of the run is added, not the run itself.
     */
    public ArrayList<TextRun> withSpan(ArrayList<TextRun> runs) {
        final TextRun run = this.span;
        if (null == run) {
            return runs;
        } else if (!(run instanceof DrawableRun)) {
            if (run.text == null || run.text.isEmpty()) {
                return runs;
            }
        }

        final ArrayList<TextRun> runsToApply = new ArrayList<>();
        runsToApply.addAll(runs);
        runsToApply.add((TextRun)this.span.clone());
        return runsToApply;
    }

    public static enum Flag {
        LANGUAGE_CHANGED,
    }
}
