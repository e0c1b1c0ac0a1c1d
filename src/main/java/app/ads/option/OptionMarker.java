package app.ads.option;

/**
 * Marker interface for ad options; declares nothing.
 */
public interface OptionMarker {
}
