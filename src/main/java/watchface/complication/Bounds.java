/*
 * Takes a label and an origin-plus-size box, building a Rect whose right and bottom edges are x
 * plus width and y plus height.
 */
package watchface.complication;

import android.graphics.Rect;

public class Bounds {
    public Bounds(String value, int x, int y, int width, int height) {
        new Rect(x, y, width + x, height + y);
    }
}
