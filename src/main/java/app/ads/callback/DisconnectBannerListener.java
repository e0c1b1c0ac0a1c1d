/*
 * Google ad listener for the disconnect report screen. When the fallback native ad fails to load,
 * it hides the activity's bigAdContainer and adPlaceholder.
 */
package app.ads.callback;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.garvira.skappmaster.fastvpn.activity.DisconnectReportAcivity;

public class DisconnectBannerListener extends AdListener {

    public final DisconnectReportAcivity activity;

    public DisconnectBannerListener(DisconnectReportAcivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        activity.bigAdContainer.setVisibility(View.GONE);
        activity.adPlaceholder.setVisibility(View.GONE);
    }
}
