/*
 * Option marker whose constructor ignores its boolean flag and keeps no state.
 */
package app.ads.option;

public class FlagAdStub implements OptionMarker {

    public FlagAdStub(boolean flag) {
    }

}
