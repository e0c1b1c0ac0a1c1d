package app.progress.paint;

/**
 * Painter of the dashed progress arc.
 */
public interface ProgressPainter {
    void draw(android.graphics.Canvas canvas);

    void setSize(int height, int width);

    void setColor(int color);

    void setProgress(float value);
}
