package watch.scene.image;

import android.graphics.drawable.Drawable;

import app.watchface.resource.ResourceCache;
import watch.scene.NotifyingNode;
import watch.scene.SceneElement;

/**
 * An image element: a drawable from the document's assets.
 */
public class DrawableSource extends NotifyingNode {
  public final String src;
  public final ResourceCache resources;
  public Drawable drawable;

  public DrawableSource(SceneElement template, String src, ResourceCache resources) {
    super(template);
    this.src = src;
    this.resources = resources;
  }

  // The same drawable is kept between calls, so the image node redraws only on a change.
  public Drawable getDrawable(int width, int height) {
    // width and height apply only on the first load that succeeds; a failed load returns null and
    // is tried again on the next call.
    if (drawable == null) {
      drawable = resources.getDrawable(src);
      if (drawable != null) drawable.setBounds(0, 0, width, height);
    }
    return drawable;
  }
}
