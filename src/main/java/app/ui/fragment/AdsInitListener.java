/*
 * Receives the Google Mobile Ads initialization callback for the server list; it keeps no fragment
 * reference and does nothing on completion.
 */
package app.ui.fragment;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdsInitListener implements OnInitializationCompleteListener {

    public AdsInitListener(ServerListFragment serverListFragment) {

    }
    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {

    }
}
