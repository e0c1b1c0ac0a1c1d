/*
 * Empty marker interface with no methods; AppContextAdBase implements it.
 */
package app.ads.base;

public interface AdMarker {
}
