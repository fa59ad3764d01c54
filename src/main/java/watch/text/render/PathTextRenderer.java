/*
 * Draws text runs and drawable runs along a circular arc of the given radius around centerX and
 * centerY. Incoming angles treat 0 as the top; they are shifted by -90 and normalized into 0 to
 * 360 to match Canvas arc angles, where 0 points right, and updateArc derives the signed sweep,
 * the middle angle and the bounding square. render picks the angular span the text uses from the
 * alignment, then walks the runs in order, turning each run's pixel width into degrees and
 * advancing one shared textStart; for CCW every degree step is negative. When wrap is set and a
 * run would pass the arc end, it is cut and given "...", and textStart becomes Float.MAX_VALUE so
 * the remaining runs are skipped.
 */
package watch.text.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.watchface.resource.ResourceCache;
import watch.scene.TextNode;
import watch.text.element.DrawableRun;
import watch.text.element.EffectRun;
import watch.text.element.TextRun;
import watch.text.element.TextStyle;

import java.util.List;

public class PathTextRenderer extends TextRenderer {

    /**
     * Canvas angles in degrees after the shift; -1 means unset, and render and updateArc do
     * nothing while startAngle, endAngle or radius is -1.
     */
    public float startAngle = -1;
    public float endAngle = -1;
    /**
     * Signed sweep from startAngle to endAngle: positive for CW, negative for CCW. It is only set
     * when start and end differ, so for a single angle it stays 0.
     */
    public float arcSweep;
    public float radius = -1;
    public float midAngle = -1;

    public int centerX;
    public int centerY;

    /**
     * Square of side 2 * radius centred on the centre point; addArc uses it as the oval the text
     * path follows.
     */
    public RectF bounds;
    public Path.Direction direction;

    public PathTextRenderer(
            final Paint.Align align,
            final boolean lineWrap,
            final Path.Direction direction,
            int centerX,
            int centerY,
            float startAngle,
            float endAngle,
            float radius
    ) {
        super(align, lineWrap);
        this.direction = direction;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;

        // watch faces consider north up but path renderer north is right, so just shift the angle values
        int c = Float.compare(startAngle, endAngle);
        // Equal start and end mean no arc span is given: the text is centred on that single angle
        // and its width is taken from the text bounds.
        if (c == 0) {
            // Example: an input of 0, the top, becomes 270, and an input of 90 becomes 0.
            float angle = this.normalizeAngle(startAngle + -90f);
            if (Float.compare(this.midAngle, angle) != 0) {
                this.midAngle= this.endAngle = this.startAngle = angle;
                this.updateArc();
            }
        } else {
            // Example: start 0 and end 90 become 270 and 0; for CW, updateArc then gives a sweep
            // of 0 - 270 + 360 = 90 and a midAngle of 315.
            float start = this.normalizeAngle(startAngle + -90f);
            float end = this.normalizeAngle(endAngle + -90f);
            if (Float.compare(this.startAngle, start) != 0 || Float.compare(this.endAngle, end) != 0) {
                this.startAngle = start;
                this.endAngle = end;
                this.updateArc();
            }
        }
    }

    /**
     * Draws one piece of text from startAngle over angleLen degrees, but never past maxEndAngle in
     * the current direction; unlike isPastEnd, this clip applies whether wrap is set or not.
     * Example for CW: start 10, length 30 and end 30 shorten the arc to 20 degrees.
     */
    public void drawTextOnArc(Canvas canvas, Paint textPaint, float startAngle, float angleLen, float maxEndAngle, float hOffset, float vOffset, String text) {
        final boolean isPastEnd = (this.direction == Path.Direction.CCW && startAngle + angleLen < maxEndAngle) ||
                (this.direction == Path.Direction.CW && startAngle + angleLen > maxEndAngle);
        float arcAngle = angleLen;
        if (isPastEnd) {
            arcAngle = maxEndAngle - startAngle;
        }

        if (arcAngle != angleLen) {
            // get substring we can fit in the area
            float measurement = (float)this.sweepLength(startAngle, startAngle + arcAngle, this.direction);
            // Keeps only as many leading characters as fit the pixel length of the shortened arc;
            // the rest of the string is dropped without an ellipsis.
            int end = textPaint.breakText(text, 0, text.length(), true, measurement, null);
            text = text.substring(0, end);
        }

        final Path textPath = new Path();
        textPath.addArc(this.bounds, startAngle, arcAngle);

        canvas.drawTextOnPath(text, textPath, hOffset, vOffset, textPaint);
    }

    @Override
    public void render(
            final Canvas canvas,
            Paint textPaint,
            final Rect boxBounds,
            final Rect textBounds,
            final List<TextRun> runs) {
        // Returns before clearing, so an unset arc leaves whatever was drawn earlier.
        if (this.startAngle == -1 || this.endAngle == -1 || this.radius == -1) return;
        final float[] anglePair;
        if (null == textBounds || Float.compare(this.startAngle, this.endAngle) == 0) {
            anglePair = new float[]{
                    this.startAngle,
                    this.startAngle + this.arcSweep,
            };
        } else {
            final float textWidth = textBounds.width();
            final double length = this.arcLength(this.arcSweep);
            // Ratio of text width to arc length. Below 1 the text is narrower than the arc, so the
            // used arc shrinks in proportion: 50px of text on a 100px arc uses half the sweep.
            final float angleMod = (float)(textWidth / length);
            // The end is the start moved on by the sweep, so an arc across 0 stays in one piece:
            // CW from 315 to 45 ends at 405.
            final float endAngle = this.startAngle + this.arcSweep;

            // Text wider than the arc keeps the full sweep, so arc never exceeds arcSweep; text
            // narrower than the arc scales it down.
            final float arc = (angleMod < 1 ? this.arcSweep * angleMod : this.arcSweep);

            float textStart;
            float textEnd;

            switch (this.align) {
                case LEFT:
                    textStart = this.startAngle;
                    // Both branches give startAngle + arcSweep, because arc equals arcSweep
                    // whenever angleMod is above 1.
                    textEnd = (angleMod > 1 && this.wrap ? this.startAngle + arc : endAngle);
                    break;
                case RIGHT:
                    textEnd = endAngle;
                    // Right alignment pins the text to the arc end and counts arc degrees back
                    // from there.
                    textStart = endAngle - arc;
                    break;
                case CENTER:
                default:
                    // Example: midAngle 315 and arc 45 give a span from 292.5 to 337.5.
                    textStart = this.midAngle - arc * 0.5f;
                    textEnd = textStart + arc;
                    break;
            }

            anglePair = new float[] { textStart, textEnd };
        }

        // Clears the canvas's clip area to transparent, so each render replaces the previous image
        // rather than drawing over it.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        float textStart = anglePair[0];
        float textEnd = anglePair[1];

        // For a single angle, the span is the text width turned into degrees and centred on
        // midAngle. Without text bounds there is no span, and nothing is drawn.
        if (null != textBounds && Float.compare(this.startAngle, this.endAngle) == 0) {
            // Example: text 100 px wide at radius 100 is about 57.3 degrees, so CW text spans
            // midAngle ± 28.6. For CCW the degrees are negative, so start lies above midAngle and
            // end below it.
            float angleLen = this.toDegrees(textBounds.width(), this.radius, this.direction);
            textEnd = this.midAngle + angleLen * 0.5f;
            textStart = this.midAngle - angleLen * 0.5f;
        }

        // Runs are laid end to end along the arc: each one starts where the previous one ended, as
        // kept in textStart.
        for (TextRun span : runs) {

            // After a truncation the remaining runs are only marked clean; nothing more is drawn.
            if (textStart == Float.MAX_VALUE) {
                // max val signals something caused an early text break exit
                span.dirty = false;
                continue;
            }

            TextStyle textPaintStyle;

            // A copy is made so effects and truncation never change the run's own style or the
            // shared paint.
            if (null != span.style) {
                textPaintStyle = new TextStyle(span.style);
            } else {
                textPaintStyle = new TextStyle(textPaint);
            }

            final Paint.FontMetrics metrics = textPaintStyle.getFontMetrics();
            final Rect spanBounds = span.bounds;

            // Drawables are placed one after another from spanStart, which starts at the run's
            // left offset turned into degrees.
            if (span instanceof DrawableRun) {
                final List<Drawable> drawables = ((DrawableRun) span).drawables;
                float spanStart = this.toDegrees(spanBounds.left, this.radius, this.direction) + textStart;
                float drawablesWidth = 0;
                boolean truncated = false;
                for (Drawable drawable : drawables) {
                    Rect drawableBounds = ResourceCache.boundsOf(drawable);
                    float drawableSpan = this.toDegrees(drawableBounds.width(), this.radius, this.direction);

                    drawablesWidth += drawableBounds.width();
                    float drawableStart = spanStart;
                    float drawableEnd = spanStart += drawableSpan;

                    // Past the arc end, "..." is drawn from this drawable's slot instead, and the
                    // rest of the run and every later run are skipped.
                    if (this.isPastEnd(drawableEnd)) {
                        final TextRun fadeSpan = new TextRun("...");
                        fadeSpan.measure(textPaintStyle);
                        float angleLen = this.toDegrees(fadeSpan.bounds.width(), this.radius, this.direction);
                        this.drawTextOnArc(
                                canvas,
                                textPaintStyle,
                                drawableStart,
                                angleLen,
                                textEnd,
                                0, 0,
                                fadeSpan.text);
                        textStart = Float.MAX_VALUE;
                        truncated = true;
                        break;
                    }
                    // Each drawable sits at the middle angle of its slot, on a circle pulled in by
                    // the font descent so it lines up with the text drawn on the arc.
                    final float renderAngle = drawableStart + drawableSpan * 0.5f;
                    final float radius = this.radius - metrics.descent;
                    // The negated angle and the subtraction from centerY map Canvas angles, which
                    // grow clockwise on a y-down screen, to points: angle 0 gives (centerX + r,
                    // centerY) and angle 90 gives (centerX, centerY + r).
                    final float rad = -(float)(renderAngle / 180.0 * Math.PI);
                    PointF point = new PointF(
                            (float)(radius * Math.cos(rad)) + this.centerX,
                            this.centerY - (float)(radius * Math.sin(rad)));

                    // Centres the drawable on the origin, then turns it by renderAngle - 90, plus
                    // 180 for CW, and moves it to the point. At the top, 270, a CW drawable turns
                    // a full 360 and stays upright.
                    Matrix matrix = new Matrix();
                    matrix.setTranslate(
                            drawableBounds.width() * -0.5f,
                            drawableBounds.height() * -0.5f);
                    if (this.direction == Path.Direction.CW) {
                        matrix.postRotate(180);
                    }
                    matrix.postRotate(renderAngle + -90f);
                    matrix.postTranslate(point.x, point.y);

                    canvas.save();
                    // setMatrix replaces the canvas matrix instead of adding to it; restore puts
                    // the previous matrix back before the next drawable.
                    canvas.setMatrix(matrix);
                    drawable.draw(canvas);
                    canvas.restore();
                }
                // Moves on by the space in the run that the drawables do not cover, so textStart
                // ends at the run's right edge. Example: a run 60 px wide with drawables 50 px
                // wide adds another 10 px in degrees.
                if (!truncated) {
                    final float width = spanBounds.right - spanBounds.left;
                    spanStart += this.toDegrees(width - drawablesWidth, this.radius, this.direction);
                    textStart = spanStart;
                }
            } else if (null != span.text && !span.text.isEmpty()) {

                // The run's width in degrees, moving textStart on to this run's end; yOffset drops
                // the text by the descent from the arc line.
                float textSpan = this.toDegrees(spanBounds.width(), this.radius, this.direction);
                final float yOffset = metrics.descent;
                final float textSpanStart = textStart;
                float textSpanEnd = textStart += textSpan;

                if (this.isPastEnd(textSpanEnd)) {
                    // Room for characters is the arc length from this run's start to textEnd, less
                    // the width of "..."; breakText keeps as many leading characters as fit, then
                    // the dots are added.
                    double textLength = this.sweepLength(textSpanStart, textEnd, this.direction);
                    float truncatedTextLength = (float)(textLength - textPaintStyle.measureText("..."));
                    int end = textPaintStyle.breakText(span.text, 0, span.text.length(), true, truncatedTextLength, null);
                    String text = span.text.substring(0, end) + "...";

                    // drawTextOnArc still clips to textEnd, so the added dots can be cut when they
                    // do not fit.
                    this.drawTextOnArc(
                            canvas,
                            textPaintStyle,
                            textSpanStart,
                            textSpan,
                            textEnd,
                            0,
                            yOffset,
                            text);

                    textStart = Float.MAX_VALUE;
                    span.dirty = false;
                    continue;
                }

                // A single-style effect replaces the paint; with several styles each is drawn
                // first, and the base paint is drawn on top of them.
                if (span instanceof EffectRun) {
                    EffectRun run = (EffectRun)span;

                    List<TextStyle> styles = run.effectStyles(textPaintStyle);
                    if (run.isSingleStyle()) {
                        textPaintStyle = styles.get(0);
                    } else {
                        for (TextStyle style : styles) {
                            this.drawTextOnArc(canvas, style, textSpanStart, textSpan, textEnd, 0, yOffset, span.text);
                        }
                    }
                }
                this.drawTextOnArc(canvas, textPaintStyle, textSpanStart, textSpan, textEnd, 0, yOffset, span.text);

            }
            // Marks the run as drawn, including empty runs that drew nothing.
            span.dirty = false;
        }
    }

    /**
     * Recomputes the sweep, middle angle and bounds, then asks the listener's parent to redraw;
     * the listener must be a TextNode or the cast throws ClassCastException. For a single angle, a
     * midAngle in [0, 180), the lower half, forces CCW, and other directions are kept.
     */
    public void updateArc() {
        if (this.startAngle != -1 &&
                this.endAngle != -1 &&
                this.radius != -1) {
            if (Float.compare(this.endAngle, this.startAngle) == 0) {
                if (this.midAngle >= 0 && this.midAngle < 180) {
                    this.direction = Path.Direction.CCW;
                }
            } else {
                // The raw difference is wrapped so its sign matches the direction. Example for
                // CCW: start 0 and end 90 give 90, which becomes -270.
                this.arcSweep = this.endAngle - this.startAngle;
                if (this.direction == Path.Direction.CW && this.endAngle < this.startAngle) {
                    this.arcSweep += 360;
                } else if (this.direction == Path.Direction.CCW && this.endAngle > this.startAngle) {
                    this.arcSweep -= 360;
                }
                this.midAngle = this.startAngle + this.arcSweep * 0.5f;
            }
            this.bounds = new RectF(
                    this.centerX - this.radius,
                    this.centerY - this.radius,
                    this.centerX + this.radius,
                    this.centerY + this.radius);

            if (null != this.listener) {
                ((TextNode)this.listener).notifyParent();
            }
        }
    }

    /**
     * Always non-negative. Example: radius 100 and 90 degrees give about 157.1 px.
     */
    public double arcLength(float angle) {
        // formula for arclength ∆l=(2πr)|∆ϴ/360°|
        return (2 * Math.PI * this.radius) * Math.abs(angle / 360);
    }

    /**
     * Uses the same wrapping rule as updateArc. Example: CW from 350 to 10 gives -340 + 360 = 20
     * degrees, about 34.9 px at radius 100.
     */
    public double sweepLength(float startAngle, float endAngle, Path.Direction direction) {
        float arcLengthAngle = endAngle - startAngle;
        if (direction == Path.Direction.CW && endAngle < startAngle) {
            arcLengthAngle += 360;
        } else if (direction == Path.Direction.CCW && endAngle > startAngle) {
            arcLengthAngle -= 360;
        }
        return this.arcLength(arcLengthAngle);
    }

    /**
     * Example: 157.1 px at radius 100 is 90 degrees, which is returned as -90 for CCW.
     */
    public float toDegrees(float length, float radius, Path.Direction direction) {
        // formula for delta theta: ∆ϴ=(360°∆l)/(2πr)
        final float deg = (float)((length * 360f) / (2 * Math.PI * radius));
        return direction == Path.Direction.CCW ? deg * -1f : deg;
    }

    /**
     * Example: -90 gives -90 % 360 = -90 and then 270, and 450 gives 90.
     */
    public float normalizeAngle(float angle) {
        float n = angle % 360;
        return n < 0 ? n + 360 : n;
    }

    public boolean isPastEnd(float angle) {
        // Nothing counts as past the end unless wrap is set. The end is taken from the start and
        // the sweep, as in render, so an arc across 0 does not end before it starts.
        final float endAngle = this.startAngle + this.arcSweep;
        return this.wrap &&
                ((this.direction == Path.Direction.CCW && angle < endAngle) ||
                (this.direction == Path.Direction.CW && angle > endAngle));
    }
}
