/*
 * Draws the dashed foreground arc whose length shows progress, using the same density-based stroke
 * and dash setup as the background ring. The arc starts at 270 degrees with a sweep of 0, so
 * nothing shows until setProgress turns a value into a sweep relative to maxValue. setSize creates
 * the bounds and must run before draw, which paints the current sweep inside them.
 */
package app.progress.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import com.garvira.skappmaster.fastvpn.R;

/**
 * Used internally to draw the dashed progress arc.
 * Stroke width and dash lengths depend on the density type from R.string.drawable_type.
 * The length of the drawn arc is configurable through {@link #setProgress(float)}.
 */
public class ProgressArcPainter implements ProgressPainter {
    public int color = Color.RED;
    public float startAngle = 270;
    public float sweepAngle = 0;

    public int strokeWidth;
    public float dashOn, dashOff, dashPhase;
    public float bottomInset;
    public Paint paint;
    public RectF bounds;
    public float arcInset;

    public float maxValue;
    public int width;
    public int height;

    public ProgressArcPainter(Context context, int color, float minValue, float maxValue) {
        this.color = color;
        // Kept only for setProgress, which divides by it to scale the sweep.
        this.maxValue = maxValue;
        // A null context, or any density name the switch does not list, gets the xxhdpi stroke and
        // dash values.
        if (null != context) {
            String type = context.getResources().getString(R.string.drawable_type);
            switch(type) {
                case "mdpi":
                    strokeWidth = 24;
                    dashOn = 4;
                    dashOff = 9.14f;
                    this.bottomInset = 30;
                    dashPhase = 8;
                    break;
                case "hdpi":
                    strokeWidth = 24;
                    dashOn = 4;
                    dashOff = 9.32f;
                    this.bottomInset = 30;
                    dashPhase = 8;
                    break;
                case "xhdpi":
                    strokeWidth = 36;
                    dashOn = 4;
                    dashOff = 9.6f;
                    this.bottomInset = 30;
                    dashPhase = 8;
                    break;
                case "xxhdpi":
                    strokeWidth = 48;
                    dashOn = 8;
                    dashOff = 12.54f;
                    this.bottomInset = 30;
                    dashPhase = 8;
                    break;
                case "xxxhdpi":
                    strokeWidth = 64;
                    dashOn = 9;
                    dashOff = 13.56f;
                    this.bottomInset = 30;
                    dashPhase = 8;
                    break;
                default:
                    strokeWidth = 48;
                    dashOn = 8;
                    dashOff = 12.54f;
                    this.bottomInset = 30;
                    dashPhase = 8;
                    break;
            }
        } else {
            strokeWidth = 48;
            dashOn = 8;
            dashOff = 12.54f;
            this.bottomInset = 30;
            dashPhase = 8;
        }
        // Whichever branch ran, bottomInset ends as 0 here, so the bounds are not shortened at the
        // bottom.
        this.bottomInset = 0;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{dashOn, dashOff}, this.dashPhase));
    }

    public void draw(Canvas canvas) {
        canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
    }

    public void setSize(int height, int width) {
        this.width = width;
        this.height = height;

        bounds = new RectF();
        // This is the same 1.7 factor the background painter uses, so both arcs sit on the same
        // circle when they get the same size and density. For example, strokeWidth 64 gives an
        // inset of 108.8 on every side.
        arcInset = strokeWidth * 1.7f;
        bounds.set(arcInset, arcInset, this.width - arcInset, this.height - arcInset -bottomInset);
    }

    /**
     * Changes the existing Paint in place, so the dash effect set in the constructor is kept.
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    /**
     * Maps value linearly onto 0 to 359.8 degrees: with maxValue 100, a value of 25 gives 89.95
     * degrees and 100 gives 359.8. Values are not clamped, so a value above maxValue gives more
     * than 359.8 and a negative one gives a negative sweep. maxValue must be nonzero for the
     * division.
     */
    public void setProgress(float value) {
        sweepAngle = 359.8f * value / maxValue;
    }
}
