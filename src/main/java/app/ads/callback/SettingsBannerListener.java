/*
 * Google ad listener for the settings screen. If the small native fallback fails to load, it shows
 * tempContainer and hides adPlaceholder and bottomAdContainer.
 */
package app.ads.callback;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.garvira.skappmaster.fastvpn.activity.SettingActivity;

public class SettingsBannerListener extends AdListener {

    public final SettingActivity activity;

    public SettingsBannerListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        activity.tempContainer.setVisibility(View.VISIBLE);
        activity.adPlaceholder.setVisibility(View.GONE);
        activity.bottomAdContainer.setVisibility(View.GONE);
    }
}
