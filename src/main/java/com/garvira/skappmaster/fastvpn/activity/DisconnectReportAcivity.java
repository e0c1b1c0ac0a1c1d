/*
 * Shows a summary screen after a VPN session ends, filling country, IP address, session time and a
 * flag image from the launching intent's extras. When the device has an active connection, it
 * requests a Facebook native ad into the large loading container and gives DisconnectAdListener
 * this activity. A call to showNativeAd then puts a Google native ad into the placeholder and
 * hides that container. The spacer and the ad's media view are each sized to a fifth of
 * SplashActivity.screenHeight, so both get zero height if that static is still 0. On about half of
 * the visits a rating dialog may also open.
 */
package com.garvira.skappmaster.fastvpn.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.garvira.skappmaster.fastvpn.R;

import app.ads.callback.DisconnectAdListener;
import app.ui.dialog.RatingDialog;

import java.util.Random;

public class DisconnectReportAcivity extends AppCompatActivity {


    /**
     * Filled once in onCreate from the "country", "ipaddress" and "contime" string extras.
     */
    public TextView countryText,ipAddressText,sessionTimeText;

    public ImageView flagImage;
    public Toolbar toolbar;
    /**
     * Created and loaded only when onCreate finds an active connection; otherwise it stays null.
     */
    public NativeAd facebookNativeAd;
    public LinearLayout contentLayout;
    public NativeAdLayout nativeAdContainer;
    /**
     * The Google ad on screen now; showNativeAd destroys it before storing the next one, so only
     * the latest is kept.
     */
    public UnifiedNativeAd googleNativeAd;
    /**
     * Holds the inflated Google ad view; showNativeAd clears its children before adding a new one.
     */
    public FrameLayout adPlaceholder;
    /**
     * The large ad area, made visible when online and hidden again once a Google ad takes its
     * place.
     */
    public FrameLayout bigAdContainer;
    public Space spacer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));
        }
        bigAdContainer = findViewById(R.id.lytTempBig);
        spacer = (Space) findViewById(R.id.space);
        nativeAdContainer = findViewById(R.id.native_ad_container);
        adPlaceholder = findViewById(R.id.fl_adplaceholder);
        Log.e("kkk...",".......................space....................."+spacer);
        android.view.ViewGroup.LayoutParams layoutparms = spacer.getLayoutParams();
        // Example: a 2000 px tall screen gives a 400 px spacer.
        layoutparms.height = SplashActivity.screenHeight / 5;
        layoutparms.width = ViewGroup.LayoutParams.MATCH_PARENT;
        spacer.setLayoutParams(layoutparms);

        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, so the null check
        // comes before isConnected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected) {
            bigAdContainer.setVisibility(View.VISIBLE);
            facebookNativeAd = new NativeAd(this, getResources().getString(R.string.FB_NATIVE));
            facebookNativeAd.loadAd();
            facebookNativeAd.setAdListener(new DisconnectAdListener(this));
        }else {
            // Offline, no ad is requested and the large ad area is removed from the layout.
            bigAdContainer.setVisibility(View.GONE);
        }
        // nextInt(2) yields 0 or 1, so the rating branch is tried on roughly half of the visits.
        int randomValue = new Random().nextInt(2);
        if ( randomValue == 1) {

            // A stored "firsttime" value of 1 suppresses the dialog; with no value stored, the
            // default 0 lets it through.
            int rateCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("firsttime", 0);

            if (rateCount != 1) {
                Log.e("kkkkkkkkkkkkk","...................SplashScreenActivity.rating_popup........"+SplashActivity.ratingPopupShown);
                if (!SplashActivity.ratingPopupShown) {
                    // The static flag is set before the dialog opens, so later visits that find it
                    // true skip the dialog.
                    SplashActivity.ratingPopupShown = true;
                    new RatingDialog(this).show();
                }
            }
        }

        countryText = (TextView) findViewById(R.id.con_name);
        ipAddressText = (TextView) findViewById(R.id.ip_addres);
        sessionTimeText = (TextView) findViewById(R.id.total_sessionTime);
        flagImage = (ImageView) findViewById(R.id.img_flg);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        Intent intent = getIntent();

        String country = intent.getStringExtra("country");
        String ipAddress = intent.getStringExtra("ipaddress");
        String connectTime = intent.getStringExtra("contime");
        // A missing "drawable" extra gives 0, which leaves the image empty; missing string extras
        // give null, which shows as empty text.
        int flagResId =intent.getIntExtra("drawable", 0);
        flagImage.setImageResource(flagResId);
        countryText.setText(country);
        ipAddressText.setText(ipAddress);
        sessionTimeText.setText(connectTime);

    }

    /**
     * Replaces any earlier Google ad, inflates ads_native_google, fills it through populateAdView
     * and makes it the placeholder's only child. The visibility swap happens only while the
     * placeholder is GONE, so repeated calls just replace the ad view.
     */
    public void showNativeAd(UnifiedNativeAd nativeAd)
    {
        if (googleNativeAd != null)
        {
            googleNativeAd.destroy();
        }
        googleNativeAd = nativeAd;
        if(adPlaceholder.getVisibility() == View.GONE) {
            adPlaceholder.setVisibility(View.VISIBLE);
            bigAdContainer.setVisibility(View.GONE);
        }

        // Inflated without a parent; the layout's root must be a UnifiedNativeAdView or the cast
        // throws.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ads_native_google, null);
        populateAdView(nativeAd, adView);
        adPlaceholder.removeAllViews();
        adPlaceholder.addView(adView);
    }

    /**
     * Registers each asset view with the ad view, fills it from the ad's assets, and attaches the
     * ad itself only as the last step.
     */
    public final void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView)
    {
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        android.view.ViewGroup.LayoutParams layoutparms = mediaView.getLayoutParams();
        // Same one-fifth sizing as the spacer in onCreate.
        layoutparms.height = SplashActivity.screenHeight / 5;
        layoutparms.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mediaView.setLayoutParams(layoutparms);
        adView.setMediaView(mediaView);
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        // A missing icon is GONE and takes no space, while a missing body or call to action is
        // INVISIBLE and keeps its space.
        if(nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        adView.setNativeAd(nativeAd);
    }
}
