/*
 * Final class with no members beyond the implicit default constructor.
 */
package app.ads.stub;

public final class EmptyAdStub {
}
