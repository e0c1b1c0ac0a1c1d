/*
 * Draws the fixed dashed ring behind the progress arc: 359.8 degrees starting at 270, which is the
 * top of the view because Android measures angles clockwise from the right. The constructor reads
 * a density string resource, picks a stroke width and dash pattern from it, and builds one
 * antialiased stroke Paint. setSize must run before draw, because bounds stays null until setSize
 * creates it.
 */
package app.progress.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import com.garvira.skappmaster.fastvpn.R;

/**
 * Used internally to draw the dashed background arc.
 * Stroke width and dash lengths depend on the density type from R.string.drawable_type.
 */
public class DashedArcPainter implements ArcPainter {
    public float startAngle = 270;
    public float sweepAngle = 359.8f;

    public int color;
    public int strokeWidth;
    public float dashOn, dashOff, dashPhase;
    public float bottomInset;
    public Paint paint;
    public RectF bounds;
    public int width;
    public int height;

    public DashedArcPainter(Context context, int color) {
        this.color = color;
        // A null context skips the resource lookup and takes the same values as the xxhdpi case,
        // as does any density name the switch does not list.
        if (null != context) {
            String type = context.getResources().getString(R.string.drawable_type);
            switch(type) {
                case "mdpi":
                    strokeWidth = 24;
                    dashOn = 4;
                    dashOff = 9.14f;
                    bottomInset = 30;
                    dashPhase = 8;
                    break;
                case "hdpi":
                    strokeWidth = 24;
                    dashOn = 4;
                    dashOff = 9.32f;
                    bottomInset = 30;
                    dashPhase = 8;
                    break;
                case "xhdpi":
                    strokeWidth = 36;
                    dashOn = 4;
                    dashOff = 9.6f;
                    bottomInset = 30;
                    dashPhase = 8;
                    break;
                case "xxhdpi":
                    strokeWidth = 48;
                    dashOn = 8;
                    dashOff = 12.54f;
                    bottomInset = 30;
                    dashPhase = 8;
                    break;
                case "xxxhdpi":
                    strokeWidth = 64;
                    dashOn = 9;
                    dashOff = 13.56f;
                    bottomInset = 30;
                    dashPhase = 8;
                    break;
                default:
                    strokeWidth = 48;
                    dashOn = 8;
                    dashOff = 12.54f;
                    bottomInset = 30;
                    dashPhase = 8;
                    break;
            }
        } else {
            strokeWidth = 48;
            dashOn = 8;
            dashOff = 12.54f;
            bottomInset = 30;
            dashPhase = 8;
        }
        // Whichever branch ran, bottomInset ends as 0 here, so setSize subtracts nothing extra
        // from the bottom edge of the bounds.
        bottomInset = 0;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.STROKE);
        // Along the arc, each dash is dashOn long and is followed by a gap of dashOff, with the
        // pattern shifted by dashPhase.
        paint.setPathEffect(new DashPathEffect(new float[]{dashOn, dashOff}, dashPhase));
    }

    public void draw(Canvas canvas) {
        canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
    }

    public void setSize(int height, int width) {
        this.width = width;
        this.height = height;

        bounds = new RectF();
        // Each side is inset by 1.7 stroke widths so the thick stroke, centred on the bounds,
        // stays inside the view. For example, strokeWidth 48 on a 600 by 600 view gives an inset
        // of 81.6 and bounds from 81.6 to 518.4 on both axes.
        float inset = strokeWidth * 1.7f;
        bounds.set(inset, inset, this.width - inset, this.height - inset - this.bottomInset);
    }

    /**
     * Updates both the stored colour and the existing Paint, so the next draw uses the new colour
     * while keeping the dash effect.
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }
}
