/*
 * Empty interface with no methods or constants to implement.
 */
package app.ads.source;

public interface AdSource {
}
