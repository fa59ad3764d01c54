package watch.scene;

import android.graphics.Matrix;

import watch.text.element.TextRun;
import watch.text.element.TextStyle;

import java.util.ArrayList;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * An element of the scene tree. The template is the element it was built under: its parent.
 */
public abstract class SceneElement {
  public SceneElement template;
  // the transform this element was last drawn with, from the root down to it
  public final Matrix matrix = new Matrix();
  public final ArrayList<SceneElement> children = new ArrayList<>();
  public String name;
  public boolean visible = true;

  public SceneElement(SceneElement template) {
    this.template = template;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isNode() {
    return false;
  }

  public boolean isReady() {
    return true;
  }

  public void requestRedraw() {
    notifyParent();
  }

  // A plain element has no parent to tell; notifying elements override this.
  public void notifyParent() {
    // Calls go up until an ancestor Node, whose requestRedraw invalidates instead of passing on.
    if (template != null) template.requestRedraw();
  }

  // Runs once the element's subtree has been drawn; a plain element has nothing to finish.
  public void afterDraw() {
  }

  public void addChild(SceneElement element) {
    children.add(element);
  }

  // This element's own transform relative to its parent.
  public Matrix ownTransform() {
    return new Matrix();
  }

  /**
   * Visits this element, then its children while pre returns true, then calls post.
   */
  public void visit(Predicate<SceneElement> pre, Consumer<SceneElement> post) {
    // post runs even when pre is false; then only the children are skipped.
    if (pre.test(this)) {
      // Iterates a copy, so pre and post may add or remove children.
      for (SceneElement child : new ArrayList<>(children)) {
        child.visit(pre, post);
      }
    }
    post.accept(this);
  }

  /**
   * Runs action on the descendants that pass filter; a false result or a failed filter skips the
   * subtree.
   */
  public void visitMatching(Predicate<SceneElement> action, Predicate<SceneElement> filter) {
    // This element itself is neither tested nor acted on.
    for (SceneElement child : new ArrayList<>(children)) {
      if (filter.test(child) && action.test(child)) {
        child.visitMatching(action, filter);
      }
    }
  }

  /**
   * Runs action on this element and its subtree, each with the matrix from the root down to it;
   * after runs once an element's subtree is done.
   */
  public void dispatch(SceneAction action, Consumer<SceneElement> after, Stack<Matrix> matrices) {
    // Copies the top so the caller's entry is untouched. The stack must hold a starting matrix, or
    // peek throws EmptyStackException.
    Matrix current = new Matrix(matrices.peek());
    current.preConcat(ownTransform());
    matrices.push(current);
    action.apply(this, current);
    for (SceneElement child : new ArrayList<>(children)) {
      child.dispatch(action, after, matrices);
    }
    // Popped before after, leaving the stack as the caller gave it.
    matrices.pop();
    after.accept(this);
  }

  /**
   * Collects what visitor gathers from the matching subtree: each matching element is visited
   * with the style, and its children's results are combined by the visitor.
   */
  public ArrayList<TextRun> collectMatching(
      NodeVisitor visitor, Predicate<SceneElement> predicate, TextStyle style) {
    ArrayList<TextRun> results = new ArrayList<>();
    // A failed predicate skips the visitor and the whole subtree, and gives an empty list, not
    // null.
    if (!predicate.test(this)) return results;
    visitor.visit(this, style);
    // Children are iterated directly, so the visitor must not add or remove them.
    for (SceneElement child : children) {
      ArrayList<TextRun> childResults = child.collectMatching(visitor, predicate, style);
      if (childResults != null) results.addAll(childResults);
    }
    // The visitor may replace the combined list.
    return visitor.combine(this, results);
  }

  /**
   * General form; it goes through the typed form so that text elements' overrides are reached.
   */
  @SuppressWarnings("unchecked")
  public Object collectMatching(NodeVisitor visitor, Predicate<Object> predicate, Object context) {
    // context must be a TextStyle or null, or the cast throws ClassCastException.
    return collectMatching(visitor, (Predicate<SceneElement>) predicate::test, (TextStyle) context);
  }
}
