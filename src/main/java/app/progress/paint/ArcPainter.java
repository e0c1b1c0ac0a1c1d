package app.progress.paint;

/**
 * Marker type for the painter of the dashed background arc.
 */
public interface ArcPainter {
}
