package app.progress.paint;

/**
 * Painter of the dashed background arc.
 */
public interface ArcPainter {
    void draw(android.graphics.Canvas canvas);

    void setSize(int height, int width);

    void setColor(int color);
}
