/*
 * Redraw requests go up as markDirty(this) on the parent; with no parent they are dropped.
 */
package watch.scene;

public abstract class NotifyingNode extends SceneElement {
  public Parent parent;

  @Override
  public void requestRedraw() {
    notifyParent();
  }

  @Override
  public final void notifyParent() {
    if (this.parent != null) {
      this.parent.markDirty(this);
    }
  }

  public NotifyingNode(SceneElement template) {
    super(template);
  }
}
