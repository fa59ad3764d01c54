/*
 * Abstract Node subclass that only passes its template up to the Node constructor.
 */
package watch.scene;

public abstract class BaseNode extends Node {
  public BaseNode(SceneElement template) {
    super(template);
  }
}
