/*
 * Marker interface with no members, used as the type of TextRenderer's listener field.
 */
package watch.text.render;

public interface TextRenderingHost {
}
