/*
 * On every delivery, requests an interstitial through the ad loader, using the context given at
 * construction and the dispatcher's pending list.
 */
package lib.vpn.core.app.base.event;

import android.content.Context;

import app.ad.AdLoader;

/** The app has been in the background a while during a connection: show an interstitial. */
public class AppOpenEvent extends AdEvent {

    private final Context context;

    public AppOpenEvent(Context context) {
        this.context = context;
    }

    @Override
    void deliver(AdEventDispatcher dispatcher) {
        AdLoader.getInstance().request(context, dispatcher.pending);
    }
}
