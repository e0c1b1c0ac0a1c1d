/*
 * Hides both the temporary ad container and the ad placeholder of the given VpnStatusView when a
 * Google native ad fails to load, so no empty ad area remains.
 */
package app.vpn.ui;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.garvira.skappmaster.fastvpn.view.VpnStatusView;

public class AdFailureListener extends AdListener {

    public final VpnStatusView statusView;

    public AdFailureListener(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        statusView.tempAdContainer.setVisibility(View.GONE);
        statusView.adPlaceholder.setVisibility(View.GONE);
    }
}
