/*
 * The main status panel of the VPN screen. It inflates a layout with a dashed circular progress
 * ring, a connect button, the area name, the connection time, a description and native ad slots.
 * It reads state from the shared VpnManager.instance, while callers drive the display through
 * updateConnectionViews, updateAreaVisibility, showIdle, showError, animateConnected and
 * resetState. While connected, startUpdateTimer runs a java.util.Timer whose task posts
 * updateTimeTask to timerHandler once a second, and that task formats the time since the start
 * time kept by ActivityFilter. Taps on the button or the circle reach
 * MainActivity.toggleConnection through signalListener.
 */
package com.garvira.skappmaster.fastvpn.view;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.activity.MainActivity;
import com.garvira.skappmaster.fastvpn.activity.MainActivityConnectListener;
import com.garvira.skappmaster.fastvpn.activity.SplashActivity;
import com.garvira.skappmaster.fastvpn.libprogress.DashedCircularProgress;
import com.veltazo.lib.SignalService;

import app.base.VpnHelper;
import app.progress.anim.FadeInEndListener;
import app.progress.anim.FadeOutEndListener;
import app.ad.ActivityFilter;
import app.signal.SignalListener;
import app.vpn.manager.VpnManager;
import app.vpn.manager.VpnState;
import app.vpn.manager.model.ConnectionInfo;
import app.vpn.manager.model.ServerNode;
import app.vpn.ui.VpnAdListener;
import app.vpn.util.VpnUtils;
import util.text.TextUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view fields are null until setup has inflated the layout. setup does nothing when it is
 * given a null context.
 */
public class VpnStatusView extends FrameLayout implements View.OnClickListener {

    public Context context;

    public RelativeLayout circleLayout;
    public TextView connectTimeView;
    public TextView descriptionView;
    public TextView connectButton;
    public TextView areaNameView;
    public DashedCircularProgress progressView;

    public VpnManager vpnManager;

    public boolean attached;
    public Timer timer;
    public boolean timerRunning;
    public SignalListener signalListener;
    public FrameLayout tempAdContainer;

    public NativeAdLayout fbAdLayout;
    public LinearLayout adContainer;

    public Space spacer;
    // For google ad
    public FrameLayout adPlaceholder;
    // For google ad
    public UnifiedNativeAd googleNativeAd;
    // For fb ad
    public NativeAd fbNativeAd;

    public Activity activity;

    public VpnStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, or this cast throws. The activity is later used for
        // system services, the layout inflater and the Facebook NativeAd.
        activity = (Activity) context;
        timerRunning = false;
        setup(context);
    }

    private void setDashValue(int value) {
        progressView.setValue(value);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager;
        // getActiveNetworkInfo returns null when there is no active network, which counts here as
        // unavailable.
        connectivityManager = ((ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void showGoogleAd(UnifiedNativeAd nativeAd) {
        // Any earlier Google ad is destroyed before it is replaced, so only the newest one is
        // kept.
        if (googleNativeAd != null){
            googleNativeAd.destroy();
        }
        googleNativeAd = nativeAd;
        // Only the first Google ad swaps the slots, showing adPlaceholder and hiding
        // tempAdContainer; later ads find the placeholder already visible.
        if (adPlaceholder.getVisibility() == View.GONE) {
            adPlaceholder.setVisibility(View.VISIBLE);
            tempAdContainer.setVisibility(View.GONE);
        }


        // removeAllViews runs before addView below, so the placeholder only ever holds the latest
        // ad view.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) this.activity.getLayoutInflater().inflate(R.layout.ads_native_google, null);
        populateAdView(nativeAd, adView);
        adPlaceholder.removeAllViews();
        adPlaceholder.addView(adView);

    }


    public final void setup(Context context) {
        // With a null context nothing is inflated, and every view field and vpnManager stay null.
        if (context != null) {
            this.vpnManager = VpnManager.instance;
            this.context = context;
            LayoutInflater.from(context).inflate(R.layout.view_vpn_status, this);
            this.progressView = (DashedCircularProgress) findViewById(R.id.vpn_dash_progress);
            this.connectTimeView = (TextView) findViewById(R.id.vpn_connect_time);
            this.descriptionView = (TextView) findViewById(R.id.vpn_descrpte);
            this.connectButton = (TextView) findViewById(R.id.vpn_connect);
            this.areaNameView = (TextView) findViewById(R.id.vpn_area_name);
            this.circleLayout = (RelativeLayout) findViewById(R.id.bg_circle_layout);
            this.tempAdContainer = (FrameLayout) findViewById(R.id.lytTempBig);
            spacer = (Space) findViewById(R.id.space);
            this.fbAdLayout = (NativeAdLayout) findViewById(R.id.native_ad_container);
            adPlaceholder = findViewById(R.id.fl_adplaceholder);

            Log.e("kkk...", TextUtil.newBuilder(".......................space.....................").append(spacer).toString());
            // The spacer height is a fifth of the screen height stored by SplashActivity; for
            // example, 1920 gives 384.
            ViewGroup.LayoutParams paramSpacer = spacer.getLayoutParams();
            paramSpacer.height = SplashActivity.screenHeight / 5;
            paramSpacer.width = ViewGroup.LayoutParams.MATCH_PARENT;
            spacer.setLayoutParams(paramSpacer);

            // The Facebook native ad is only requested while a network is up; otherwise the
            // temporary ad container is hidden.
            if (isNetworkAvailable()) {
                this.tempAdContainer.setVisibility(View.VISIBLE);
                fbNativeAd = new NativeAd(activity, getResources().getString(R.string.FB_NATIVE));
                NativeAd fbNativeAd = this.fbNativeAd;

                // The listener is given this view so it can place the loaded ad.
                NativeAdListener nativeAdListener = new VpnAdListener(this);

                fbNativeAd.loadAd();
                fbNativeAd.setAdListener(nativeAdListener);

            } else {
                this.tempAdContainer.setVisibility(View.GONE);
            }

            // Both the button and the circle go through onClick, which tells them apart by
            // reference.
            this.connectButton.setOnClickListener(this);
            this.circleLayout.setOnClickListener(this);
        }
    }

    public final void startUpdateTimer() {
        if (this.vpnManager != null) {
            if (this.vpnManager.isConnected()) {
                // A new timer starts only when there is none or the flag says it stopped. Any old
                // timer is cancelled first, so at most one timer ticks, first after 1000 ms and
                // then every 1000 ms.
                if (this.timer == null || !timerRunning) {
                    if (this.timer != null) {
                        this.timer.cancel();
                        this.timer = null;
                    }
                    // The flag is set before scheduling, so repeated calls while the timer is
                    // running do nothing.
                    timerRunning = true;
                    this.timer = new Timer();
                    this.timer.schedule(new UpdateTimerTask(), 1000, 1000);
                }
            }
        }
    }

    public final void stopUpdateTimer() {
        // Clearing the flag lets the next startUpdateTimer create a fresh Timer; a tick already
        // posted to timerHandler may still run once.
        timerRunning = false;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * This empty hook is called from updateConnectionViews once a connected server is known.
     */
    public final void onConnected() {
    }

    /**
     * Any running animator set is cancelled, the ring jumps to 100, and two animations then play
     * together. The progress colour fades to the faded colour over 1000 ms. The internal colour
     * fades in over 1200 ms after an 800 ms delay, so the whole set ends at about 2000 ms.
     */
    public void animateConnected() {
        DashedCircularProgress progress = progressView;
        AnimatorSet animatorSet = progress.animatorSet;
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        // The status is set before the values and animators, so the ring draws in its fade-out
        // state from the first frame.
        progress.setStatus(DashedCircularProgress.Status.FADE_OUT_PROGRESS);
        progress.lastValue = 100.0f;
        progress.progressRing.setProgress(100.0f);
        progress.backgroundRenderer.setColor(progress.fadedColor);
        progress.value = 100.0f;
        ValueAnimator fadeOutAnimator = ValueAnimator.ofObject(progress.new ColorEvaluator(), progress.progressColor, progress.fadedColor);
        fadeOutAnimator.setDuration(1000L);
        fadeOutAnimator.addUpdateListener(progress.new ProgressColorUpdateListener());
        fadeOutAnimator.addListener(new FadeOutEndListener(progress));
        ValueAnimator fadeInAnimator = ValueAnimator.ofObject(progress.new ColorEvaluator(), 0, progress.internalBaseColor);
        fadeInAnimator.setDuration(1200L);
        fadeInAnimator.addUpdateListener(progress.new InternalColorUpdateListener());
        fadeInAnimator.addListener(new FadeInEndListener(progress));
        fadeInAnimator.setStartDelay(800L);
        progress.animatorSet = new AnimatorSet();
        progress.animatorSet.playTogether(fadeOutAnimator, fadeInAnimator);
        progress.animatorSet.start();
        progress.invalidate();
    }

    public void updateAreaName(boolean fadeIn) {
        // When selectMode is 0, the auto label is shown in place of any server's area.
        if ((vpnManager != null) && (vpnManager.selectMode == 0)) {
            this.areaNameView.setText(R.string.label_auto);
        } else if (vpnManager != null && vpnManager.mCurServer != null && vpnManager.mCurServer.node != null) {
            String areaName = vpnManager.mCurServer.node.area;
            // With no area text, the country code is turned into a display name in the default
            // locale; for example, "DE" becomes "Germany" in an English locale. If building the
            // Locale throws, the raw code is shown.
            if (!TextUtils.isEmpty(areaName)) {
                this.areaNameView.setText(areaName);
            } else {
                try {
                    this.areaNameView.setText(new Locale("", vpnManager.mCurServer.node.countryCode).getDisplayCountry());
                } catch (Exception e) {
                    e.printStackTrace();
                    this.areaNameView.setText(vpnManager.mCurServer.node.countryCode);
                }
            }
        }
        // showView runs only when the label is not already visible, so a visible label is not
        // faded in again.
        if (this.areaNameView.getVisibility() != View.VISIBLE) {
            VpnUtils.showView(this.areaNameView);
            // The fade-in runs only when fadeIn is true and the view was not already
            // visible.
            if (fadeIn) {
                VpnUtils.createFadeAnimator(this.areaNameView, 400, 0.0f, 1.0f).start();
            }
        }
        // The area-name look always hides the time and the description, whatever branch ran above.
        VpnUtils.hideView(this.connectTimeView);
        VpnUtils.hideView(this.descriptionView);
    }

    // The area name is shown only while the VPN is neither connecting nor connected.
    public void updateAreaVisibility(boolean fadeIn) {
        // progressView is looked up again if it is null, since the code below calls it without
        // another check.
        if (this.progressView == null) {
            this.progressView = (DashedCircularProgress) findViewById(R.id.vpn_dash_progress);
        }
        progressView.clearAnimation();
        boolean showAreaName;
        if (this.vpnManager == null) {
            showAreaName = true;
        } else {
            // Any one of the five signals (state field, isConnected, isConnecting, SignalService)
            // reporting an active or pending connection hides the name.
            showAreaName = this.vpnManager.state != VpnState.CONNECTING
                    && this.vpnManager.state != VpnState.CONNECTED
                    && !this.vpnManager.isConnected()
                    && !this.vpnManager.isConnecting()
                    && !SignalService.isConnected();
        }
        if (showAreaName) {
            updateAreaName(fadeIn);
        } else {
            VpnUtils.hideView(this.areaNameView);
        }
    }

    /**
     * This reports the flag set in onAttachedToWindow and cleared in onDetachedFromWindow rather
     * than the framework's own state.
     */
    @Override
    public boolean isAttachedToWindow() {
        return attached;
    }

    public void resetState() {
        vpnManager.fetchWithCallback(null);
        // The listeners are cleared before the cancel, so the cancelled animation fires no end
        // callbacks; the ring then returns to 0 in IDLE.
        progressView.clearAnimatorListeners();
        ValueAnimator valueAnimator = progressView.valueAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        progressView.setLast(0.0f);
        progressView.setStatusWithInvalidate(DashedCircularProgress.Status.IDLE);
    }

    /**
     * Idle look: the area name is shown in place of the connection time and description.
     */
    public void showIdle() {
        updateAreaName(false);
    }

    /**
     * Failed look: the ring goes back to IDLE at 0 (as on a connect timeout) and the area name is
     * shown in place of the connection time and description.
     */
    public void showError() {
        // This is the same reset as connectTimeoutTask's, but it leaves the VPN itself alone.
        if (progressView.valueAnimator != null) {
            progressView.valueAnimator.cancel();
        }
        progressView.setLast(0.0f);
        progressView.setStatusWithInvalidate(DashedCircularProgress.Status.IDLE);
        updateAreaName(false);
    }

    public void resetDashProgress() {

        setDashValue(0);
    }

    public void updateConnectionViews() {
        // When connected, the time and description show, the area name hides and the button shows
        // its connected label.
        if (this.vpnManager.isConnected()) {
            VpnUtils.showView(this.connectTimeView);
            VpnUtils.showView(this.descriptionView);
            VpnUtils.hideView(this.areaNameView);
            this.connectButton.setText(R.string.op_connected);
            ConnectionInfo current = vpnManager.mCurServer;
            if (current != null) {
                boolean available = false;
                // A NullPointerException during the host scan, for example from a null node, is
                // swallowed, so onConnected still runs.
                try {
                    if (vpnManager.serverConfig != null && vpnManager.serverConfig.nodes != null) {
                        Iterator<ServerNode> it = vpnManager.serverConfig.nodes.iterator();
                        while (it.hasNext()) {
                            if (TextUtils.equals(current.node.host, it.next().host)) {
                                available = true;
                                break;
                            }
                        }
                    }
                    if (!available) {
                        int weight = current.node.load;
                    }
                } catch (NullPointerException ignored) {

                }
                onConnected();
            }

        } else if (vpnManager.state == VpnState.CONNECTING) {
            VpnUtils.hideView(this.connectTimeView);
            VpnUtils.hideView(this.descriptionView);
            VpnUtils.hideView(this.areaNameView);
        } else {
            VpnUtils.hideView(this.connectTimeView);
            VpnUtils.hideView(this.descriptionView);
        }
    }

    /**
     * Each asset view is registered with the ad view, then filled from the ad. setNativeAd comes
     * last, after everything is in place.
     */
    public final void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        MediaView adMediaView = adView.findViewById(R.id.ad_media);
        ViewGroup.LayoutParams paramMedia = adMediaView.getLayoutParams();
        // The media height uses the same screen-height fifth as the spacer in setup.
        paramMedia.height = SplashActivity.screenHeight / 5;
        paramMedia.width = ViewGroup.LayoutParams.MATCH_PARENT;
        adMediaView.setLayoutParams(paramMedia);
        adView.setMediaView(adMediaView);

        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        // A missing icon is GONE, but a missing body or call to action is INVISIBLE, so those keep
        // their space in the layout.
        if (nativeAd.getIcon() == null) {
            (adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            (adView.getIconView()).setVisibility(View.VISIBLE);
        }

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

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


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This backs the isAttachedToWindow override above, so it tracks only these two callbacks.
        this.attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
    }

    @Override
    public void onClick(View v) {
        // For the button, the network is checked first, so the toast can show even with no
        // listener. For the circle, the listener is checked first, so nothing happens without one.
        // signalListener must be a MainActivityConnectListener, or the cast throws.
        if (v == this.connectButton) {
            if (isNetworkAvailable()) {
                progressView.clearAnimation();
                if (signalListener != null) {
                    MainActivity mainActivity = ((MainActivityConnectListener) signalListener).mainActivity;
                    mainActivity.toggleConnection();
                }
            } else {
                Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            }
        } else if (v == circleLayout) {
            if (signalListener != null) {
                if (isNetworkAvailable()) {
                    progressView.clearAnimation();
                    if (signalListener != null) {
                        MainActivity mainActivity = ((MainActivityConnectListener) signalListener).mainActivity;
                        mainActivity.toggleConnection();
                    }
                } else {
                    Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * This is passed straight to the ring; it sets how long its value animation runs.
     */
    public void setProgressDuration(int duration) {
        progressView.setDuration(duration);
    }

    public void setSignalImpl(SignalListener impl) {
        this.signalListener = impl;
    }

    /*
     * TimerTask
     * 	- update connection time while the timer runs
     */
    public class UpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            // The Timer runs on its own thread, so the update is posted to timerHandler and the
            // label is set on the thread that handler belongs to.
            timerHandler.post(updateTimeTask);
        }
    }

    /**
     * This task stops the VPN as FAIL and posts a status notification onto the manager's handler.
     * If the manager still reports not connected, it then puts the ring back to IDLE at 0.
     */
    public Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Context context = VpnStatusView.this.context;
            final Map<String, String> params = VpnHelper.buildCommonParams(context);
            params.put("connect_time_out", String.valueOf(true));
            ActivityFilter.onConnectTimeout(context);
            VpnManager vpnManager = VpnStatusView.this.vpnManager;
            vpnManager.stopVpn(VpnState.FAIL);
            vpnManager.handler.post(vpnManager.new NotifyStatusChanged());
            if (!VpnStatusView.this.vpnManager.isConnected()) {
                ValueAnimator valueAnimator = VpnStatusView.this.progressView.valueAnimator;
                if (valueAnimator != null) {
                    valueAnimator.cancel();
                }
                VpnStatusView.this.progressView.setLast(0.0f);
                VpnStatusView.this.progressView.setStatusWithInvalidate(DashedCircularProgress.Status.IDLE);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @SuppressLint("HandlerLeak")
    public Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            // The start time is kept by ActivityFilter. If it is unset (0 or less), the current
            // time is stored, so the first tick shows 00:00:00.
            long connectionTime = ActivityFilter.getConnectStartTime(context);
            if (connectionTime <= 0) {
                ActivityFilter.setConnectStartTime(context, connectionTime = System.currentTimeMillis());
            }
            connectionTime = (System.currentTimeMillis() - connectionTime) / 1000;

            // A negative elapsed time, for example after the clock moved back, resets the start to
            // now and shows zero.
            if (connectionTime < 0) {
                ActivityFilter.setConnectStartTime(context, System.currentTimeMillis());
                connectionTime = 0;
            }
            long day = 0;
            long hour = 0;
            long minute = 0;
            long second = 0;
            // Example: 90061 s gives day 1, leaving 3661, which gives hour 1; the remaining 61 s
            // gives minute 1 and second 1.
            if (connectionTime >= 86400) { //1day
                day = connectionTime / 86400;
                connectionTime = connectionTime - 86400 * day;
                hour = connectionTime / 3600;
                second = connectionTime - hour * 3600;
                minute = second / 60;
                second = second % 60;
            } else if (connectionTime >= 3600) //1hour
            {
                hour = connectionTime / 3600;
                second = connectionTime - hour * 3600;
                minute = second / 60;
                second = second % 60;
            } else if (connectionTime >= 60) //1minute
            {
                minute = connectionTime / 60;
                second = connectionTime % 60;
            } else {
                second = connectionTime;
            }
            // Days are folded back into hours, so 90061 s displays as 25:01:01 instead of wrapping
            // at 24.
            if (day > 0) {
                hour += 24 * day;
            }
            // %02d pads each part to two digits; hours past 99 simply print more digits.
            String uptimeFormat = String.format(Locale.US, "%s:%s:%s", String.format(Locale.US, "%02d", hour), String.format(Locale.US, "%02d", minute), String.format(Locale.US, "%02d", second));
            connectTimeView.setText(uptimeFormat);
        }
    };
}
