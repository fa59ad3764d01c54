/*
 * Draws a list of measured runs onto a canvas, either on one line with each run placed by hand or
 * as a multi-line StaticLayout. measureAndCollect prepares the runs first: it clones them, turns
 * runs that can be drawables into DrawableRuns, and merges their sizes into one box that callers
 * give to render as textBounds. render clears the canvas and works out a horizontal offset from
 * the alignment. When maxLines is 1 it then draws the runs left to right, cutting with "..." at
 * the draw bounds if wrap is set. Otherwise all run text is joined and laid out in the first run's
 * style.
 */
package watch.text.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import app.watchface.resource.ResourceCache;
import watch.text.element.DrawableRun;
import watch.text.element.EffectRun;
import watch.text.element.TextRun;
import watch.text.element.TextStyle;

import java.util.List;

public class TextRenderer {
    public boolean wrap;
    public Paint.Align align;
    /**
     * 1 selects per-run drawing on one line; any other value uses StaticLayout, and a negative
     * value means as many lines as fit the canvas height.
     */
    public int maxLines = 1;

    /**
     * Joined text of the runs from the last render; it is also what every single-line baseline is
     * measured from.
     */
    public String text;

    /**
     * PathTextRenderer casts this to TextNode to ask for a redraw.
     */
    public TextRenderingHost listener;

    public TextRenderer(Paint.Align align, boolean wrap) {
        this.align = align;
        this.wrap = wrap;
    }

    public TextRenderer(Paint.Align align, boolean wrap, int maxLines) {
        this.align = align;
        this.wrap = wrap;
        this.maxLines = maxLines;
    }

    /**
     * Fills textRuns and returns the combined box. Runs that DrawableRun.accepts rejects are
     * cloned; accepted runs become DrawableRuns only when their style has drawables for the text,
     * and are dropped otherwise. A run with null bounds is kept but does not grow the box.
     */
    public Rect measureAndCollect(final List<TextRun> spans, List<TextRun> textRuns) {
        Rect compositeBounds = new Rect();
        for (final TextRun _span : spans) {
            final TextRun run;
            if (!DrawableRun.accepts(_span)) {
                run = (TextRun) _span.clone();
            } else {
                final TextStyle style = _span.style;
                final List<Drawable> drawables;
                final String text;
                final DrawableRun span;
                if (null != style && style.hasDrawables() && null != (text = _span.text) && null != (drawables = style.drawablesFor(text)) && drawables.size() > 0) {
                    span = new DrawableRun(drawables, text);
                    span.applyStyle(style);
                    run = span;
                } else {
                    run = null;
                }
                if (null == run) {
                    continue;
                }
            }

            textRuns.add(run);

            final Rect measurement = run.bounds;

            Rect _bounds = new Rect(compositeBounds);
            if (null != measurement) {
                // Widths add up through right edges, so runs are taken to start at x 0 in their
                // own bounds.
                _bounds.right += measurement.right;
                // A box under 1 px high means nothing has been measured yet, so the first run sets
                // the height.
                if (_bounds.height() < 1) {
                    _bounds.top = measurement.top;
                    _bounds.bottom = measurement.bottom;
                } else if (measurement.height() > _bounds.height()) {
                    // A taller run widens the box evenly in both directions. Example: a box from
                    // -10 to 10 and a run 30 high give a diff of 10, so the box becomes -15 to 15.
                    // Integer division drops one pixel when the diff is odd.
                    int diff = measurement.height() - _bounds.height();

                    _bounds.top -= diff / 2;
                    _bounds.bottom += diff / 2;
                }
            }
            compositeBounds = _bounds;
        }
        return compositeBounds;
    }

    public void render(final Canvas canvas, final Paint paint, final Rect boxBounds, final Rect textBounds, final List<TextRun> runs) {
        RectF drawBounds = new RectF(textBounds);
        // With wrap set, the text is drawn within the box width.
        if (this.wrap) {
            // With wrap, the right edge is the box width measured from the text's left.
            drawBounds.right = drawBounds.left + boxBounds.width();
        }

        // need offsets for alignment
        final float textRight;
        final float boxWidth;
        final float offsetX;
        // RIGHT and CENTER take the nearer right edge as the text's extent. Example: box 200 and
        // text right 120 give offset 80 for RIGHT and 40 for CENTER.
        switch (this.align) {
            case LEFT:
                offsetX = drawBounds.left;
                break;
            case RIGHT:
                textRight = (drawBounds.right < textBounds.right ? drawBounds.right : textBounds.right);
                boxWidth = boxBounds.width();
                offsetX = boxWidth - textRight;
                break;
            case CENTER:
            default:
                textRight = (drawBounds.right < textBounds.right ? drawBounds.right : textBounds.right);
                boxWidth = boxBounds.width();
                offsetX = (float)Math.floor((boxWidth - textRight) * 0.5f);
                break;
        }
        // Also moves the top to 0, so text is placed from the canvas top and is then centred
        // vertically through the baseline.
        drawBounds.offsetTo(offsetX, 0);

        Matrix textRenderMatrix = new Matrix();
        textRenderMatrix.postTranslate(drawBounds.left, drawBounds.top);

        // The clear comes before the empty check, so an empty run list leaves a blank canvas.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (runs.size() < 1) {
            return;
        }

        StringBuilder allText = new StringBuilder();
        for (TextRun span : runs) {
            if (null != span.text) {
                allText.append(span.text);
            }
        }
        this.text = allText.toString();

        if (this.maxLines == 1) {

            for (TextRun span : runs) {
                // Each run starts from a copy of textRenderMatrix, which has collected the right
                // edges of all earlier runs.
                Matrix matrix = new Matrix(textRenderMatrix);
                TextStyle textPaint;

                if (null != span.style) {
                    textPaint = new TextStyle(span.style);
                } else {
                    textPaint = new TextStyle(paint);
                }

                final Rect runBounds = span.bounds;

                if (span instanceof DrawableRun) {
                    List<Drawable> drawables = ((DrawableRun) span).drawables;

                    // The drawables start at the run's own left offset.
                    matrix.postTranslate(runBounds.left, 0);

                    boolean truncated = false;
                    for (Drawable drawable : drawables) {
                        final Rect drawableBounds = ResourceCache.boundsOf(drawable);

                        float matrixValues[] = new float[9];
                        matrix.getValues(matrixValues);
                        // The current x and y are read back from the matrix translation.
                        final PointF point = new PointF(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);

                        float drawableFullWidth = point.x + drawableBounds.width();
                        // With wrap, a drawable whose right edge would pass drawBounds.right draws
                        // "..." in its place and ends the drawing of all runs.
                        truncated = (this.wrap && drawBounds.right < drawableFullWidth);
                        if (truncated) {
                            canvas.drawText(
                                    "...",
                                    point.x,
                                    baseline(canvas, textPaint, this.text),
                                    textPaint);
                            break;
                        }

                        // The drawable is centred vertically in the canvas for drawing; the shift
                        // is undone afterwards, and x moves on by the drawable's width.
                        final float delta = (canvas.getHeight() - drawableBounds.height()) * 0.5f;
                        matrix.postTranslate(0, delta);
                        canvas.save();
                        canvas.setMatrix(matrix);
                        drawable.draw(canvas);
                        canvas.restore();
                        matrix.postTranslate(drawableBounds.width(), -delta);
                    }
                    if (truncated) {
                        break;
                    }
                } else if (null != span.text && !span.text.isEmpty()) {
                    String text = span.text;

                    float matrixValues[] = new float[9];
                    matrix.getValues(matrixValues);
                    final PointF point = new PointF(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);

                    // The baseline is measured on the joined text, so all runs share one baseline.
                    float baseline = this.baseline(canvas, textPaint, this.text);
                    // The room for characters is the space up to the right edge less the width of
                    // "..."; for example right 100, x 40 and dots 12 px leave 48 px. The break
                    // that follows skips clearing dirty for this run and every later one.
                    boolean truncated = (this.wrap && drawBounds.right < point.x + runBounds.right);
                    if (truncated) {
                        float p = drawBounds.right - point.x - textPaint.measureText("...");
                        int end = textPaint.breakText(text, 0, text.length(), true, p, null);
                        text = text.substring(0, end) + "...";
                        canvas.drawText(
                                text,
                                point.x,
                                baseline,
                                textPaint);
                        break;
                    }

                    // A single-style effect replaces the paint; with several styles each is drawn
                    // first and the base paint goes on top.
                    if (span instanceof EffectRun) {
                        EffectRun run = (EffectRun)span;

                        List<TextStyle> styles = run.effectStyles(textPaint);
                        if (run.isSingleStyle()) {
                            textPaint = styles.get(0);
                        } else {
                            for (TextStyle style : styles) {
                                canvas.drawText(
                                        text,
                                        point.x,
                                        baseline,
                                        style);
                            }
                        }
                    }

                    canvas.drawText(
                            text,
                            point.x,
                            baseline,
                            textPaint);
                }
                // The next run starts after this run's right edge; the first run starts at
                // drawBounds.left.
                textRenderMatrix.postTranslate(span.bounds.right, 0);
                span.dirty = false;
            }
        } else {

            // One style serves the whole text: the first run's style, or the first style of the
            // first EffectRun found; the styles of other runs are not used.
            CharSequence text = this.text;

            TextPaint textPaint;

            if (null != runs.get(0).style) {
                TextStyle style = runs.get(0).style;
                for (TextRun run : runs) {
                    if (run instanceof EffectRun) {
                        style = ((EffectRun) run).effectStyles(style).get(0);
                        break;
                    }
                }
                textPaint = new TextPaint(style);
            } else {
                Log.w("Watch:TextRenderer", "Couldn't find proper paint for multiple text");
                // Without a style on the first run, the given paint is used with antialiasing
                // turned on.
                textPaint = new TextPaint(paint);
                textPaint.setAntiAlias(true);
            }

            int maxLines = this.maxLines;
            if (maxLines < 0) {
                // Example: a canvas 100 px high and a font spacing of 24 give 4 lines.
                maxLines = (int)(canvas.getHeight() / textPaint.getFontSpacing());
            }

            final Layout.Alignment textAlign;
            switch (this.align) {
                case LEFT:
                    textAlign = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case CENTER:
                    textAlign = Layout.Alignment.ALIGN_CENTER;
                    break;
                case RIGHT:
                    // ALIGN_OPPOSITE is the right edge for left-to-right text.
                    textAlign = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                default:
                    textAlign = Layout.Alignment.ALIGN_NORMAL;
                    break;
            }
            // The layout uses the whole canvas width, not the box; text is cut with an ellipsis at
            // the end only when wrap is set.
            StaticLayout multiLine = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, canvas.getWidth())
                    .setAlignment(textAlign)
                    .setMaxLines(maxLines)
                    .setEllipsize(this.wrap ? TextUtils.TruncateAt.END : null)
                    .build();

            canvas.save();
            canvas.translate(drawBounds.left, drawBounds.top);
            multiLine.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Centres the measured text box vertically in the canvas and returns the y of its baseline.
     * Bounds top is negative above the baseline, so subtracting it moves down. Example: canvas 100
     * and bounds from -30 to 10 give (100 - 40) / 2 + 30 = 60. Empty or null text logs a warning
     * and returns 0.
     */
    public final float baseline(Canvas canvas, TextStyle paint, String text) {
        if (null == text || text.isEmpty()) {
            Log.w("Watch:TextRenderer", "getBaseLine: text is empty");
            return 0.0f;
        }
        TextRun span = new TextRun(text);
        span.measure(paint);

        return (canvas.getHeight() - span.bounds.height()) * 0.5f - span.bounds.top;
    }
}
