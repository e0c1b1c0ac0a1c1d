/*
 * Settings screen with three switches whose changes are written straight to preferences through
 * VpnUtils: update prompt, net-speed notification, and auto connect on start. onCreate restores
 * the update and notification switches from ActivityFilter, and onResume restores auto connect
 * from a stored int. Listeners are attached before these setChecked calls, so restoring a state
 * that differs from the layout's state fires the listener and writes the value again. When online,
 * a Facebook native banner ad is requested with SettingsNativeAdListener, and showNativeAd puts a
 * Google ad in its place.
 */
package com.garvira.skappmaster.fastvpn.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.service.AppService;
import com.garvira.skappmaster.fastvpn.view.Toolbar;

import app.base.VpnHelper;
import app.base.ui.BaseActivity;
import app.ads.callback.SettingsNativeAdListener;
import app.ui.fragment.GoogleAdLoadedListener;
import app.vpn.util.VpnUtils;
import app.ad.ActivityFilter;
import app.vpn.client.core.helper.NotificationHolder;

public class SettingActivity extends BaseActivity {

    public Toolbar toolbar;
    public Switch updatesSwitch;
    public Switch notificationSwitch;
    public Switch autoConnectSwitch;
    /**
     * Requested only when onCreate finds an active connection; otherwise the bottom ad area is
     * hidden and this stays null.
     */
    public NativeBannerAd bannerAd;

    public FrameLayout tempContainer;
    public LinearLayout bottomContainer;
    public UnifiedNativeAd googleNativeAd;
    public FrameLayout adPlaceholder;
    public NativeAdLayout nativeAdContainer;
    public FrameLayout bottomAdContainer;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        setupViews();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Setting");
        bottomAdContainer = findViewById(R.id.linear_bottom);
        adPlaceholder = findViewById(R.id.fl_adplaceholder);
        tempContainer=findViewById(R.id.lytTemp);
        nativeAdContainer=findViewById(R.id.native_ad_container);

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected) {
            bannerAd = new NativeBannerAd(this, getResources().getString(R.string.FB_SMALL_NATIVE_BANNER));
            bannerAd.setAdListener(new SettingsNativeAdListener(this));
            bannerAd.loadAd();
        }else {
            bottomAdContainer.setVisibility(View.GONE);
        }


        updatesSwitch = findViewById(R.id.setting_updates_switch);
        notificationSwitch = findViewById(R.id.setting_notification_switch);
        autoConnectSwitch = findViewById(R.id.setting_auto_connect_when_start);


        updatesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                // Stored inverted: "update_switch_show" becomes true when the switch is turned
                // off.
                VpnUtils.saveBoolean(context, null, "update_switch_show", !value);
            }
        });

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                // The choice is saved first. Turning the switch on returns right away; turning it
                // off removes the notification that is already showing.
                VpnUtils.saveBoolean(context, null, "show_net_speed_notification", isChecked);
                if (isChecked) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android O and later, stopForeground(true) ends the service's foreground
                    // state and removes its notification, and the holder records that foreground
                    // was stopped. Nothing happens when there is no service instance.
                    if (AppService.instance != null) {
                        AppService.instance.stopForeground(true);
                        NotificationHolder.getInstance().foregroundStopped = true;
                    }
                } else {
                    // Before Android O the notification is cancelled directly by its fixed id.
                    NotificationManagerCompat.from(context).cancel(NotificationHolder.NOTIFICATION_ID);
                }
            }
        });

        autoConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                // The stored value is 0 when auto connect is on and 1 when it is off.
                VpnUtils.saveInt(context, null, "vpn_auto_connect_when_starts_1", !isChecked ? 1 : 0);
                // Also records the choice as the string "true" or "false" under "enable" and
                // commits the parameters.
                VpnHelper.getParams(context).put("enable", String.valueOf(isChecked));
                ActivityFilter.commitParams(context);
            }
        });

        // Mirrors the inversion in the updates listener: a true result leaves the switch
        // unchecked.
        if (ActivityFilter.isUpdateSwitchShow(context)) {
            updatesSwitch.setChecked(false);
        } else {
            updatesSwitch.setChecked(true);
        }

        notificationSwitch.setChecked(ActivityFilter.isNetSpeedNotificationOn(context));
    }

    /**
     * The Google fallback ad: replaces the previous one and shows it in the placeholder instead
     * of the loading area.
     */
    public void showNativeAd(UnifiedNativeAd nativeAd) {
        if (googleNativeAd != null) {
            googleNativeAd.destroy();
        }
        googleNativeAd = nativeAd;
        adPlaceholder.setVisibility(View.VISIBLE);
        tempContainer.setVisibility(View.GONE);
        // Inflates the small Google layout and fills it through GoogleAdLoadedListener.populate,
        // then makes it the placeholder's only child.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.small_native_google_ads_layout, null);
        GoogleAdLoadedListener.populate(nativeAd, adView);
        adPlaceholder.removeAllViews();
        adPlaceholder.addView(adView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The default -1 means nothing was saved yet and leads to the default case.
        int value = VpnUtils.getInt(context, null, "vpn_auto_connect_when_starts_1", -1);
        boolean on;
        switch (value) {
            case 0: {
                on = true;
                break;
            }
            case 1: {
                on = false;
                break;
            }
            default: {
                boolean hasTappedServer = VpnUtils.getBoolean(context, null, "tap_server_icon", false);
                // With checkTag null, TextUtils.isEmpty is true and the else branch sets on to
                // false, so an unsaved value shows the switch off.
                String checkTag = null;
                if (!TextUtils.isEmpty(checkTag)) {
                    boolean yes = TextUtils.equals(checkTag, "yes");
                    on = (yes && !hasTappedServer) ? true : false;
                } else {
                    on = false;
                }
            }
        }
        // This runs on every resume; if the switch's state changes here, its listener saves the
        // value and commits the parameters again.
        autoConnectSwitch.setChecked(on);
    }
}
