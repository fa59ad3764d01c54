/*
 * Gathers TextRun spans from its visible TextElement descendants, styles them with textStyle and
 * lays them out through layout. markDirty rebuilds the joined text. When a span is dirty or the
 * text changed, it re-measures lines and bounds, then calls notifyParent, which here marks this
 * node dirty and invalidates it. onDraw renders the lines into offscreen only while dirty, and
 * otherwise draws the cached buffer under the node matrix. layout must be set before text is
 * measured or drawn.
 */
package watch.scene;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import watch.text.element.TextElement;
import watch.text.element.TextRun;
import watch.text.element.TextStyle;
import watch.text.render.TextRenderer;
import watch.text.render.TextRenderingHost;

import java.util.ArrayList;
import java.util.function.Predicate;

public class TextNode extends BaseNode implements Parent, TextRenderingHost {
  public TextRenderer layout;
  public TextStyle textStyle = new TextStyle(this.nodePaint);
  public String text = "";
  /**
   * Laid-out lines filled by layout.measureAndCollect and cleared on every text change.
   */
  public ArrayList<TextRun> lines = new ArrayList<>();
  /**
   * Text extent from the last measurement, passed to layout.render; kept as is when the text
   * becomes empty.
   */
  public Rect bounds = new Rect();

  @Override
  public void markDirty(NotifyingNode requestSource) {
    NodeVisitor visitor = new NodeVisitor()
    {
      @SuppressWarnings("unchecked")
      @Override
      public void apply(SceneElement node, Object param)
      {
        // Each visible text element, and its span if it has one, takes the shared textStyle passed
        // as the walk context.
        if (node instanceof TextElement) {
          TextElement txt = (TextElement) node;
          TextStyle style = (TextStyle) param;
          txt.applyStyle(style);
          TextRun span = txt.span;
          if (span != null) {
            span.applyStyle(style);
          }
        }
      }

      @Override
      public Object collect(SceneElement node, Object param)
      {
        if (node instanceof TextElement) {
          TextElement t = (TextElement) node;
          ArrayList<TextRun> spans = (ArrayList<TextRun>) param;
          return t.withSpan(spans);
        }
        return null;
      }
    };

    Predicate<Object> visible = new Predicate<Object>() {
      @Override
      public boolean test(Object o)
      {
        SceneElement node = (SceneElement) o;
        return node.isVisible();
      }
    };

    ArrayList<TextRun> list = new ArrayList<>();

    for (SceneElement child : children) {
      ArrayList<TextRun> spans = (ArrayList<TextRun>) child.collectMatching(visitor, visible, this.textStyle);
      // Children that yield no spans are skipped.
      if (spans != null) list.addAll(spans);
    }

    boolean hasDirtyTextElement = false;
    StringBuilder stringBuilder = new StringBuilder();
    // Runs are joined in walk order, e.g. runs "12" and ":30" give "12:30".
    for (TextRun span : list) {
      if (span.dirty) {
        hasDirtyTextElement = true;
      }
      stringBuilder.append(span.text);
    }

    // Net effect: relayout happens when any run is dirty or the joined text differs from the
    // stored text, e.g. stored "12:29" against "12:30".
    boolean dirtyFlag = hasDirtyTextElement;
    if (!(dirtyFlag || this.text.equals(stringBuilder.toString()))) {
      dirtyFlag = true;
    }

    if (dirtyFlag) {
      this.text = stringBuilder.toString();
      lines.clear();
      // Empty text leaves lines empty and skips measuring.
      if (!stringBuilder.toString().isEmpty()) {
        this.bounds = this.layout.measureAndCollect(list, this.lines);
      }
    }

    if (dirtyFlag) {
      // notifyParent is overridden below, so this marks this node dirty rather than reaching a
      // parent.
      this.notifyParent();
    }
  }

  @Override
  public boolean onDraw(Canvas canvas) {
    // Layout rendering runs only after a text change; other frames reuse buffer.
    if (dirty) {
      Rect bound = getBounds();
      setSize(bound.width(), bound.height());

      layout.render(offscreen, nodePaint, bound, bounds, lines);
      // Identity is passed here; the node matrix is applied when buffer is drawn onto the canvas.
      applyMatrix(new Matrix());
      dirty = false;
    }
    canvas.drawBitmap(buffer, matrix, nodePaint);
    return true;
  }

  public TextNode(SceneElement template) {
    super(template);
    // Always cached, so onDraw always paints through offscreen and buffer.
    cached = true;
  }

  @Override
  public void notifyParent() {
    this.invalidate(false);
    this.dirty = true;
  }
}
