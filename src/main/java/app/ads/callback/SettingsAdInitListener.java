/*
 * Completion callback passed to MobileAds.initialize from the settings screen; it holds the
 * activity but does nothing on completion.
 */
package app.ads.callback;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.garvira.skappmaster.fastvpn.activity.SettingActivity;

public class SettingsAdInitListener implements OnInitializationCompleteListener {

    public final SettingActivity activity;

    public SettingsAdInitListener(SettingActivity activity) {
        this.activity = activity;
    }

    /**
     * Left empty because SettingsNativeAdListener.onError sends its ad request without waiting for
     * this.
     */
    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {

    }
}
