package app.progress.paint;

/**
 * Marker type for the painter of the dashed progress arc.
 */
public interface ProgressPainter {
}
