/*
 * Main screen of a VPN client: it shows the chosen server's flag and name, a status view with a
 * connect button and a progress ring, and a drawer menu. In onCreate it joins the shared
 * VpnManager's listener list with vpnCallback, and in onDestroy it leaves that list. Those
 * callbacks drive the status view, the server bar, the confirm dialogs, the ad timer and the fail
 * and retry counters. A non-exported broadcast receiver runs numbered operations, including 107
 * and 108, which this class sends itself. reconnect() disconnects, then scheduleServerUpdate()
 * picks a server again and connects.
 */
package com.garvira.skappmaster.fastvpn.activity;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.libprogress.DashedCircularProgress;
import com.garvira.skappmaster.fastvpn.receiver.SignalReceiver;
import com.garvira.skappmaster.fastvpn.service.AppService;
import com.garvira.skappmaster.fastvpn.view.VpnStatusView;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;

import app.ad.ActivityFilter;
import app.ad.AdEligibilityChecker;
import app.ad.AdLoader;
import app.ad.AdTimer;
import app.signal.SignalListener;
import app.base.ItemRegistry;
import app.base.VpnHelper;
import app.base.ui.BaseActivity;
import app.common.ActivityHelper;
import app.server.model.ServerResponse;
import app.server.model.VersionInfo;
import app.net.task.FbFetcher;
import app.net.task.UpdateChecker;
import app.net.task.VipStatusChecker;
import app.progress.anim.ResetAnimationListener;
import app.stats.model.RefreshStatus;
import app.vpn.manager.DisconnectCallback;
import app.vpn.manager.VpnManager;
import app.vpn.manager.VpnState;
import app.vpn.manager.listener.VpnListener;
import app.vpn.manager.model.ConnectionInfo;
import app.vpn.manager.model.ServerNode;
import app.vpn.ui.ad.NoAdDialogView;
import app.vpn.ui.dialog.SignalDialog;
import app.vpn.ui.dialog.UpdateDialog;
import app.vpn.util.NetworkRequest;
import app.vpn.util.VpnUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the drawer entries, the server bar and the menu button.
 * onClick tells them apart by view identity, and the menu button by id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {


    public RelativeLayout selectServerLayout;


    public TextView countryNameText;
    public ImageView serverImage;


    public DrawerLayout drawerLayout;
    public RelativeLayout privacyLayout;

    public RelativeLayout settingMenuLayout;
    public LinearLayout vipProfileLayout;
    public RelativeLayout vpnSettingLayout;
    public RelativeLayout bottomLayout;
    public VpnStatusView vpnStatusView;
    public Dialog connectDialog;
    public Dialog disconnectDialog;
    /**
     * Shared manager, taken from VpnManager.instance or created through getInstance in onCreate.
     * Nearly every method here reads it without a null check, so it must be set before any
     * callback or click arrives.
     */
    public VpnManager vpnManager;
    /**
     * Last state passed to onStateChanged. onResume compares it with VpnManager.state to decide
     * whether to push CONNECTED again.
     */
    public VpnState lastState;




    /**
     * Registered in onCreate. onDestroy unregisters it and sets it to null.
     */
    public OperationReceiver operationReceiver;

    /**
     * Built on the first operation 101 and kept for later ones. Operation 102 and onDestroy
     * dismiss its dialog when it is showing.
     */
    public UpdateDialog updateDialogHelper;


    /**
     * Raised in onStateChanged on FAIL when no recent successful manual refresh is stored.
     * onConnected reports it once and resets it to zero.
     */
    public int failCount = 0;
    /**
     * Raised on FAIL when a stored successful refresh is still recent. Like failCount, it is
     * reported and zeroed on the next successful connect.
     */
    public int retryCount = 0;

    /**
     * Copied from ItemRegistry.startupPending in onCreate. onStart clears that static flag, but
     * this field stays set for the life of the instance. While set, onStartupTasks skips the ring
     * fade and the update check, and onResume skips the ad refresh, the area visibility and the
     * plan label.
     */
    public boolean skipStartupChecks = false;
    /**
     * True from reconnect() until scheduleServerUpdate() runs. While true, onResume leaves the
     * area name and the connection views alone, so the reconnect animation is not overwritten.
     */
    public boolean reconnecting = false;
    /** Auto-connect is on for this start and operation 108 has not been sent yet. */
    public boolean autoConnectPending = false;


    /**
     * Buttons of the disconnect dialog built in onStopping. OK works out how long the connection
     * lasted, prepares the report screen, records traffic figures, then disconnects and resets the
     * server bar.
     */
    public NoAdDialogView.ButtonListener disconnectClickListener = new NoAdDialogView.ButtonListener() {
        @Override
        public void onCancel() {
            ActivityHelper.hideDialog(context, disconnectDialog);
        }

        @Override
        public void onOk() {
            MainActivity activity = MainActivity.this;
            // Assumes a current server with a node, since its countryCode and host are read below.
            ConnectionInfo connectionInfo = activity.vpnManager.mCurServer;
            // 计时时长
            long startTime = ActivityFilter.getStartTime(activity);
            // A missing start time, zero or below, is replaced by now and saved, so the duration
            // starts at zero.
            if (startTime <= 0L) {
                startTime = System.currentTimeMillis();
                ActivityFilter.saveStartTime(activity, startTime);
            }
            long elapsed = (System.currentTimeMillis() - startTime) / 1000L;
            // If the clock moved back, elapsed would be negative. The saved start is then moved to
            // now and the duration shows zero.
            if (elapsed < 0L) {
                ActivityFilter.saveStartTime(activity, System.currentTimeMillis());
                elapsed = 0L;
            }
            int days;
            int hours;
            int seconds;
            int minutes;
            // Splits whole seconds into parts. For example, 90061 s gives days 1, rest 3661, hours
            // 1, restOfHour 61, minutes 1 and seconds 1.
            if (elapsed >= 86400L) {
                days = (int) (elapsed / 86400L);
                long rest = elapsed - 86400 * days;
                hours = (int) (rest / 3600L);
                long restOfHour = rest - hours * 3600;
                seconds = (int) (restOfHour % 60L);
                minutes = (int) (restOfHour / 60L);
            } else {
                // For under a day, 3725 s gives hours 1, restOfHour 125, minutes 2 and seconds 5.
                // Under an hour, 125 s gives 2 minutes and 5 seconds.
                if (elapsed < 86400L && elapsed >= 3600L) {
                    hours = (int) (elapsed / 3600L);
                    long restOfHour = elapsed - hours * 3600;
                    seconds = (int) (restOfHour % 60L);
                    minutes = (int) (restOfHour / 60L);
                } else if (elapsed < 3600L && elapsed >= 60L) {
                    minutes = (int) (elapsed / 60L);
                    seconds = (int) (elapsed % 60L);
                    hours = 0;
                } else {
                    seconds = (int) elapsed;
                    hours = 0;
                    minutes = 0;
                }
                days = 0;
            }
            // Days are folded into hours, so 90061 s prints as "25:01:01". %02d pads to two digits
            // but never cuts, so 100 hours prints as "100".
            int totalHours = days > 0 ? hours + days * 24 : hours;
            String connectDuration = String.format(Locale.US, "%s:%s:%s",
                    String.format(Locale.US, "%02d", totalHours),
                    String.format(Locale.US, "%02d", minutes),
                    String.format(Locale.US, "%02d", seconds));
            // 获取国家资源的id, 取名时以 flag_开头
            int countryId = context.getResources().getIdentifier("flag_" + connectionInfo.node.countryCode.toLowerCase(Locale.US), "drawable", context.getPackageName());
            Log.e("kkkkkkkkkk","........222222222.........." + "getCountry............." + connectionInfo.node.countryCode);
            Log.e("kkkkkkkkkk","........222222222.........." + "getIp............." + connectionInfo.node.host);
            Log.e("kkkkkkkkkk",".......string........." + connectDuration);

            // 根据地域缩写获取地域全名
            Locale locale = new Locale("", connectionInfo.node.countryCode);
            // A Locale with an empty language and this country code. getDisplayCountry names the
            // country in the device's default language.
            String countryName = locale.getDisplayCountry();

            // The report intent carries the country name, the server host, the H:MM:SS text and
            // the flag drawable id. The id is 0 when no drawable named flag_ plus the lowercased
            // code exists.
            final Intent intent = new Intent(MainActivity.this, DisconnectReportAcivity.class);
            intent.putExtra("country", countryName);
            intent.putExtra("ipaddress", connectionInfo.node.host);
            intent.putExtra("contime", connectDuration);
            intent.putExtra("drawable", countryId);
            ActivityHelper.hideDialog(context, disconnectDialog);
            // Only non-VIP users get the toast and the report screen. Both are posted 60 ms after
            // the dialog hides and are dropped if the activity is destroyed by then.
            if (!ActivityHelper.isVip(context)){

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            Toast.makeText(context, "Vpn DisConnect successfully", Toast.LENGTH_SHORT).show();
                            startActivity(intent);
                        }
                    }
                }, 60);


            }

            // The first two entries of the helper's stats array are summed as sent plus received
            // bytes. A null array, or one shorter than two, counts as zero bytes.
            long[] stats = SignalHelper.getInstance().getStat();

            // Read again after the possible reset above, so a fresh or corrected start time gives
            // 0 seconds. In that case the whole traffic block is skipped.
            long connectStart = ActivityFilter.getStartTime(context);
            if (connectStart > 0) {
                int second = (int) ((System.currentTimeMillis() - connectStart) / 1000L);
                if (second > 0) {


                    long totalByte = 0;
                    if (stats != null && stats.length >= 2) {
                        long totalTx = stats[0];
                        long totalRx = stats[1];
                        totalByte = totalRx + totalTx;
                    }





                    // Bounds: under one day, and at most 1024^4 bytes. The first three factors
                    // multiply as int (2^30 fits), and the trailing L makes the product a long of
                    // 2^40, so nothing overflows.
                    if (second >= 0 && second < 86400 && totalByte <= 1024 * 1024 * 1024 * 1024L) {
                        {
                            Bundle args = new Bundle();
                            args.putInt("connect_time", second);
                            args.putLong("connect_data", totalByte);

                            Map<String, String> params = new HashMap<>();

                            params.put("speed", VpnHelper.getSpeedRange(second, totalByte));

                            ActivityFilter.recordEvent(context);
                        }

                    }

                    // Second traffic figure: device-wide TrafficStats totals minus the baseline
                    // stored on the manager. -1 in either baseline means none was taken, and an
                    // exception also gives 0.
                    VpnManager trafficManager = vpnManager;
                    long trafficBytes;
                    if (trafficManager.rxBytes != -1L && trafficManager.txBytes != -1L) {
                        try {
                            long txBytes = TrafficStats.getTotalTxBytes() - trafficManager.txBytes;
                            trafficBytes = TrafficStats.getTotalRxBytes() - trafficManager.rxBytes + txBytes;
                        } catch (Exception e) {
                            trafficBytes = 0L;
                        }
                    } else {
                        trafficBytes = 0L;
                    }

                    // Only a positive delta is checked against the same one-day and 1 TiB bounds
                    // before an event is recorded.
                    if (trafficBytes > 0) {


                        if (second >= 0 && second < 86400 && trafficBytes <= 1024 * 1024 * 1024 * 1024L) {
                            {
                                Map<String, String> params = new HashMap<>();

                                params.put("speed", VpnHelper.getSpeedRange(second, trafficBytes));

                                ActivityFilter.recordEvent(context);
                            }


                        }
                    }
                }
            }

            // The stats are read first, while the start time and baselines still describe the
            // ending connection. Then the view animates, the state becomes DISCONNECT, and the
            // manager disconnects with its own callback.
            vpnStatusView.animateConnected();
            VpnManager manager = vpnManager;
            manager.setState(VpnState.DISCONNECT);
            manager.disconnect(new DisconnectCallback(manager));

            // With selectMode 0 the server bar goes back to the generic icon and the "choose
            // server" text. Other modes keep the picked server shown.
            if (vpnManager.selectMode == 0) {
                serverImage.setImageResource(R.drawable.icon_fast_servers);
                countryNameText.setText(getResources().getString(R.string.choose_server));
            }


            // The ad loader is stopped only when tracking is on. Any Throwable from that stop is
            // ignored, so the disconnect flow always reaches the area name update.
            if (ActivityFilter.isTrackingEnabled(context)) {
                try {
                    AdLoader.getInstance().stop(AppService.instance);
                } catch (Throwable throwable) {

                }
            }
            vpnStatusView.updateAreaName(false);

        }
    };


    /**
     * Startup hook: builds the shared event params and records an event. Unless skipStartupChecks
     * is set, it fades in the ring and may start an update check. Then, for a user with stored
     * info, it handles a saved referrer file and starts a fetch when a marker file exists.
     */
    @Override
    public void onStartupTasks() {
        VpnHelper.buildCommonParams(context);

        ActivityFilter.recordEvent(context);

        if (!skipStartupChecks) {
            initStatusView();
            VpnStatusView statusView = vpnStatusView;
            // The fade runs only when the ring is not yet visible, so a repeat call does not
            // restart the 1.6 s fade from transparent.
            if (statusView.progressView.getVisibility() != View.VISIBLE) {
                VpnUtils.showView(statusView.progressView);
                VpnUtils.createFadeAnimator(statusView.progressView, 1600L, 0.0F, 1.0F).start();
            }
            vpnStatusView.updateAreaVisibility(true);
            if (!skipStartupChecks) {
                boolean isShown = ActivityFilter.isUpdateShown(context);
                // The update check needs stored user info and no update dialog shown before. It
                // starts only when the stored check date differs from today's; a fixed default is
                // used when no date was ever stored.
                if (ActivityFilter.getUserInfo(context) != null && !isShown) {
                    int lastCheckDate = VpnUtils.getInt(context, null, "check_update_date", 20171103);
                    if (lastCheckDate != VpnHelper.getTodayDate()) {
                        UpdateChecker updateChecker = new UpdateChecker(MainActivity.this.context);
                        updateChecker.start();
                    }
                }
            }
        }

        if (ActivityFilter.getUserInfo(context) != null) {
            // The referrer file's contents are decoded by VpnUtils and passed to SignalReceiver.
            // Any exception is printed and startup goes on.
            String referrerPath = AdEligibilityChecker.getStoragePath(context, "referrer");
            File referrer = new File(referrerPath);
            if (referrer.exists()) {
                try {
                    SignalReceiver.handleReferrer(context, VpnUtils.decodeValue(referrerPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Context appContext = context.getApplicationContext();
            // A file by this name in the app's private files directory acts as a marker: while it
            // exists, a FbFetcher is started on the application context.
            File fbFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + "thunder_fb");
            if (fbFile.exists()) {
                new FbFetcher(appContext).start();
            }

        }
    }

    /**
     * Handles the "operation" broadcasts. onCreate registers it as not exported, so it gets only
     * broadcasts sent from this app. It reads the activity's fields directly and so runs on the
     * main thread.
     */
    public class OperationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Broadcasts that arrive after destroy, or that carry another action, are ignored.
            if (destroyed || !TextUtils.equals(intent.getAction(),
                    "secure_handler_operation_on_mainactivity")) {
                return;
            }

            // Operation codes: 100, 103 and 106 (only with a code) refresh the plan. 101 offers an
            // update, 102 closes the update dialog, 105 (a new server list) may auto-connect, 107
            // reconnects and 108 picks a server and connects.
            int operation = intent.getIntExtra("operation", -1);
            if (operation == 100) {
                intent.getBooleanExtra("result", false);
                updatePlanName();

            } else if (operation == 101) {
                // 101: the "updates" text is parsed into version info. The dialog appears only
                // when that version code is above the installed one and no update dialog was shown
                // before.
                String info = intent.getStringExtra("updates");
                VersionInfo versionInfo = null;
                if (!TextUtils.isEmpty(info)) {
                    versionInfo = VpnHelper.parseVersionInfo(info);
                }

                if (versionInfo != null && !destroyed) {
                    if (ActivityFilter.isUpdateShown(context)) {
                        return;
                    }
                    if (VpnHelper.getVersionCode(context) < versionInfo.code) {
                        // The helper is built once. Later 101 broadcasts reuse it and load the new
                        // description into the same WebView.
                        if (updateDialogHelper == null) {
                            updateDialogHelper = new UpdateDialog(context, 1);
                        }
                        WebView descView = (WebView) updateDialogHelper.contentView.findViewById(R.id.update_desc);
                        descView.getSettings().setJavaScriptEnabled(true);
                        String htmlContent = versionInfo.desc;
                        try {
                            // The description HTML is wrapped in a head whose style adds 16 px
                            // side padding. If loading throws, the bare HTML is loaded instead.
                            // The base URL is null in both cases.
                            descView.loadDataWithBaseURL(null,
                                    "<html><head><style type=\"text/css\">body{padding-left: 16px;" +
                                            "padding-right: 16px;}</style></head>" + htmlContent,
                                    "text/html", "UTF-8", null);
                        } catch (Exception e) {
                            descView.loadDataWithBaseURL(null, htmlContent,
                                    "text/html", "UTF-8", null);
                        }
                        UpdateDialog dialogHelper = updateDialogHelper;
                        // The Dialog is created from the helper's builder on first use and reused
                        // after that.
                        if (dialogHelper.dialog == null) {
                            dialogHelper.dialog = dialogHelper.signalDialog.create();
                        }
                        if (dialogHelper.context != null) {
                            Dialog dialog = dialogHelper.dialog;
                            // Shown only if not already showing and the helper's context is a
                            // BaseActivity that is neither destroyed nor finishing. An event is
                            // recorded just before show().
                            if (dialog != null && !dialog.isShowing()
                                    && dialogHelper.context instanceof BaseActivity) {
                                BaseActivity owner = (BaseActivity) dialogHelper.context;
                                if (!owner.destroyed && !owner.isFinishing()) {
                                    ActivityFilter.recordEvent(dialogHelper.context);
                                    dialogHelper.dialog.show();
                                }
                            }
                        }
                    }
                }
            } else if (operation == 102) {
                // 102 dismisses the update dialog only if one exists and is showing. Otherwise it
                // does nothing.
                UpdateDialog dialogHelper = updateDialogHelper;
                if (dialogHelper != null) {
                    Dialog dialog = dialogHelper.dialog;
                    if (dialog != null && dialog.isShowing()) {
                        dialogHelper.dialog.dismiss();
                    }
                }
            } else if (operation == 103) {
                updatePlanName();
            } else if (operation == 105) {
                autoConnectOnce();
            } else if (operation == 106) {
                int code = intent.getIntExtra("code", -1);
                if (code != -1) {
                    updatePlanName();
                }
            } else if (operation == 107) {
                // reconnect returns false when not connected. In that case a plain connect is
                // posted after 100 ms.
                if (!reconnect()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vpnManager.connect();
                        }
                    }, 100);
                }
            } else if (operation == 108) {
                // 108 does nothing without a manager, or while a connection is in progress or up.
                // Otherwise it picks the first server from the current list, matching the user's
                // VIP status, and connects in selectMode 0.
                VpnManager vm = vpnManager;
                if (vm == null) {
                    return;
                }
                if (vm.isConnecting() || vpnManager.isConnected()) {
                    return;
                }
                ConnectionInfo connectionInfo = VpnUtils.getFirstConnection(vpnManager.serverConfig, ActivityHelper.isVip(context));

                if (connectionInfo != null && connectionInfo.node != null) {
                    vpnManager.selectMode = 0;
                    vpnManager.mCurServer = connectionInfo;
                    // NotifyServerChanged is posted to the manager's handler, so listeners learn
                    // of the new server through that handler's queue rather than inside this call.
                    vpnManager.handler.post(vpnManager.new NotifyServerChanged());
                    vpnManager.connect();
                }
            }
        }
}

    //=============================================================VPN回调

    public VpnListener vpnCallback = new VpnListener() {
        // Records a connect event, then drops all pending work on the activity handler and on the
        // AdTimer, so nothing queued earlier fires during the attempt.
        @Override
        public void onConnecting() {
            Map<String, String> params = VpnHelper.buildCommonParams(context);

            params.put("fast_connect", String.valueOf(vpnManager.isFastConnect()));
            ActivityFilter.recordEvent(context);

            // A null token clears every pending callback on the activity handler. That includes
            // the ad refresh and any delayed drawer close.
            handler.removeCallbacksAndMessages(null);

            AdTimer adTimer = AdTimer.getInstance();

            // Both the AdTimer's queued messages and its pending ad list are cleared, not just
            // paused.
            adTimer.handler.removeCallbacksAndMessages(null);
            adTimer.pendingAds.clear();
        }

        // Saves a disconnect timestamp and resets the server bar. If the AdTimer's manager started
        // connecting less than 60 s ago and still has a server, the ad timer resumes and its
        // pending ads are kept. Example: a start 30 s ago resumes, one 90 s ago clears the list.
        @Override
        public void onDisconnected() {
            ActivityFilter.saveTimestamp(context, System.currentTimeMillis(), false);
            resetServerDisplay();

            AdTimer adTimer = AdTimer.getInstance();

            adTimer.handler.removeCallbacksAndMessages(null);
            long now = System.currentTimeMillis();
            VpnManager timerManager = adTimer.vpnManager;
            if (now - timerManager.connectStartTime < 60 * 1000) {
                ConnectionInfo currentServer = timerManager.mCurServer;
                if (currentServer != null && currentServer.node != null) {
                    adTimer.resumeAdTimer();
                    return;
                }
            }
            adTimer.pendingAds.clear();
        }

        @Override
        public void onConnectionCleared() {
            resetServerDisplay();
        }

        // Returns the ring to IDLE at 0. Skipped after destroy, because the view may be gone.
        @Override
        public void onProgressReset() {
            if (!destroyed) {
                VpnStatusView statusView = vpnStatusView;
                statusView.progressView.setStatusWithInvalidate(DashedCircularProgress.Status.IDLE);
                statusView.progressView.setLast(0);
            }
        }

        @Override
        public void onConnectFailed() {
            resetServerDisplay();
        }

        // No usable server config: a long toast, and the status view shows its error state if it
        // is bound.
        @Override
        public void onNoConfig() {
            Toast.makeText(context,
                    R.string.label_services_invalid, Toast.LENGTH_LONG).show();

            if (vpnStatusView != null) {
                vpnStatusView.showError();
            }
        }

        // VpnService.prepare gives the system consent screen. Its result comes back as request 19,
        // and onActivityResult then connects. If preparing or launching throws, the manager goes
        // back to IDLE, and a NullPointerException from that is ignored.
        @Override
        public void onPermissionRequired() {
            try {
                MainActivity.this.startActivityForResult(
                        VpnService.prepare(vpnManager.context), 19);
            } catch (Exception e) {
                try {
                    vpnManager.setState(VpnState.IDLE);
                } catch (NullPointerException e1) {
                }
            }
        }

        // Runs after a connection is up. Reads the manager's timing and fail figures, reports and
        // zeroes the fail and retry counters, schedules the ad refresh 60 s later, and queues the
        // connect ad for fast connections.
        @Override
        public void onConnected(ConnectionInfo info) {
            MainActivity activity = MainActivity.this;
            Context context = activity.context;
            VpnManager manager = activity.vpnManager;
            long duration = manager.connectDuration;
            int failNum = manager.failCount;
            boolean isFast = manager.isFastConnect();
            if (duration >= 0) {
                Bundle args = new Bundle();
                Map<String, String> params = new HashMap<>();
                args.putLong("connect_time", duration);
                params.put("connect_time", String.valueOf(duration));
                args.putInt("FailNum", failNum);
                params.put("FailNum", String.valueOf(failNum));
                // The milliseconds are cut to whole seconds and bucketed only up to 35 s. For
                // example, 7300 ms gives 7 s, "5-10s"; 4999 ms gives 4 s, "<5s"; 36000 ms gives no
                // bucket.
                int second = (int) (duration / 1000);
                if (second <= 35) {
                    if (second <= 5) {
                        args.putString("less_five", "<5s");
                        params.put("less_five", "<5s");
                    } else if (second > 5 && second <= 10) {
                        args.putString("five_ten", "5-10s");
                        params.put("five_ten", "5-10s");
                    } else {
                        args.putString("greater_ten", ">10s");
                        params.put("greater_ten", ">10s");
                    }
                    boolean isNew = ActivityFilter.isNewUser(context);

                    String new_user = String.valueOf(isNew);

                    args.putString("isNewUser", new_user);
                    params.put("isNewUser", new_user);
                    String country = AdEligibilityChecker.getCountryCode(context);

                    args.putString("country", country);
                    params.put("country", country);
                    boolean isVip = ActivityHelper.isVip(context);
                    String vip = String.valueOf(isVip);

                    args.putString("vip", vip);
                    params.put("vip", vip);

                    String netType = VpnUtils.getNetworkType(context);


                    args.putString("net_type", netType);
                    params.put("net_type", netType);

                    args.putString("fast_connect", String.valueOf(isFast));
                    params.put("fast_connect", String.valueOf(isFast));

                    Map<String, String> paramsH = new HashMap<>();
                    paramsH.put("conn", "success");
                }
            }
            // Activity-side fails counted in onStateChanged are recorded once here and reset, so
            // the next connect starts from zero.
            if (failCount > 0) {
                String failCountText = String.valueOf(failCount);
                Map<String, String> errParams = new HashMap<>();
                errParams.put("FailNum", failCountText);
                ActivityFilter.recordEvent(context);
                failCount = 0;
            }
            // The manager's own retry counter is handled the same way, and its paused flag is
            // cleared along with it.
            int managerRetryCount = vpnManager.retryCount;
            if (managerRetryCount > 0) {
                String retryNum = String.valueOf(managerRetryCount);
                Map<String, String> retryParams = new HashMap<>();
                retryParams.put("FailNum", retryNum);
                ActivityFilter.recordEvent(context);
                vpnManager.paused = false;
                vpnManager.retryCount = 0;
            }
            if (retryCount > 0) {
                String retryNum = String.valueOf(retryCount);
                Map<String, String> retryParams = new HashMap<>();
                retryParams.put("FailNum", retryNum);
                ActivityFilter.recordEvent(context);
                retryCount = 0;
            }
            handler.removeCallbacksAndMessages(adRefreshRunnable);
            // adRefreshRunnable runs once, 60 s after this connect, and does not post itself
            // again.
            handler.postDelayed(adRefreshRunnable, 60 * 1000);
            AdTimer adTimer = AdTimer.getInstance();

            VpnManager timerManager = adTimer.vpnManager;
            // For a connect that took under 60 s with a current server, any queued MSG_CONNECT_AD
            // is removed and a new one is sent 10 s later with the fail count in arg1. This leaves
            // only one message queued. Otherwise pending ads are cleared.
            if (timerManager != null && timerManager.connectDuration < 60 * 1000) {
                ConnectionInfo checkServer = timerManager.mCurServer;
                if (checkServer != null && checkServer.node != null) {
                    adTimer.handler.removeMessages(AdTimer.MSG_CONNECT_AD);
                    Message timer = adTimer.handler.obtainMessage(AdTimer.MSG_CONNECT_AD);
                    timer.arg1 = adTimer.vpnManager.failCount;
                    adTimer.handler.sendMessageDelayed(timer, 10 * 1000);
                    return;
                }
            }
            adTimer.pendingAds.clear();
        }

        // Asks the user whether to cancel a connect in progress. The dialog is built once and
        // reused. OK hides it, resets the status view, stops the VPN to IDLE and updates the area
        // name.
        @Override
        public void onConnectConfirm() {
            if (connectDialog == null) {
                NoAdDialogView noAdView = new NoAdDialogView(context);
                noAdView.setOnBtnClickListener(new NoAdDialogView.ButtonListener() {

                    @Override
                    public void onCancel() {
                        ActivityHelper.hideDialog(context, connectDialog);
                    }

                    @Override
                    public void onOk() {
                        ActivityHelper.hideDialog(context, connectDialog);
                        vpnStatusView.resetState();
                        vpnManager.stopVpn(VpnState.IDLE);
                        vpnStatusView.updateAreaName(false);
                    }
                });
                connectDialog = createDialog(noAdView, null);
            }
            ActivityHelper.showDialog(context, connectDialog);
        }

        @Override
        public void onServerSelected(ConnectionInfo connectionInfo) {
        }

        // Unlike the connect dialog, the disconnect dialog is rebuilt on every stop request. The
        // old one is hidden first, so only one is on screen, and its buttons go to
        // disconnectClickListener.
        @Override
        public void onStopping() {
            ActivityHelper.hideDialog(context, disconnectDialog);
            disconnectDialog = null;
            NoAdDialogView noAdView = new NoAdDialogView(context);
            noAdView.setOnBtnClickListener(disconnectClickListener);
            disconnectDialog = createDialog(noAdView, null);
            ActivityHelper.showDialog(context, disconnectDialog);
        }

        @Override
        public void onBlocked() {
        }

        // Selects the first non-VIP server in selectMode 0, then broadcasts operation 107. The
        // receiver either reconnects or, when not connected, calls connect() after 100 ms.
        @Override
        public void onConnectPending() {
            VpnManager manager = vpnManager;
            manager.selectMode = 0;
            manager.setCurrentServer(VpnUtils.getFirstConnection(manager.serverConfig, false));
            AdEligibilityChecker.sendOperation(context, 107);
        }

        @Override
        public void onServerChanged(ConnectionInfo info) {
            refreshCountryFlag();
        }

        @Override
        public void onUnsupported() {
            if (vpnManager.selectMode == 0) {
                serverImage.setImageResource(R.drawable.icon_fast_servers);
                countryNameText.setText(getResources().getString(R.string.choose_server));
            }
            SignalDialog signalDialog = new SignalDialog(context);
            signalDialog.setTitle(R.string.tip_tips);
            signalDialog.setMessage(R.string.tip_p2p_waring);
            signalDialog.addButton(DialogInterface.BUTTON_POSITIVE, R.string.tip_about_dmca, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DMCA
                    try {
                        MainActivity.this.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://en.wikipedia.org/wiki/Digital_Millennium_Copyright_Act")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            signalDialog.addButton(DialogInterface.BUTTON_NEGATIVE, R.string.label_ok, false, null);
            ActivityHelper.showDialog(context, signalDialog.create());
        }

        // The connect button is enabled only after a successful result. A failure leaves it
        // disabled until onStateChanged enables it again.
        @Override
        public void onConnectResult(boolean success) {
            TextView connectButton = vpnStatusView.connectButton;
            if (connectButton != null) {
                connectButton.setEnabled(success);
            }
        }

        // The ring's progress runs 30 s for a normal connect and 1 s for a fast connect.
        @Override
        public void onSuspendChanged(boolean isFastConnect) {
            int progressMillis = 30 * 1000;
            if (isFastConnect) {
                progressMillis = 1 * 1000;
            }
            vpnStatusView.setProgressDuration(progressMillis);
        }

        // Syncs the screen to a state change. It skips only the fast-connect CONNECTING case;
        // otherwise it rebuilds the status view and the button text. It then dims or enables the
        // server picker, and on FAIL decides which counter to raise.
        @Override
        public void onStateChanged(VpnState state) {
            if (destroyed) {
                return;
            }

            lastState = state;
            if (!vpnManager.fastConnect || state != VpnState.CONNECTING) {
                VpnStatusView statusView = vpnStatusView;
                // Clears every pending task on the status view, including any earlier connect
                // timeout, before the new state arms its own.
                statusView.handler.removeCallbacksAndMessages(null);
                statusView.connectButton.setEnabled(true);
                if (statusView.vpnManager == null && statusView.context != null) {
                    statusView.vpnManager = VpnManager.getInstance(statusView.context.getApplicationContext());
                }
                if (statusView.vpnManager != null) {
                    // The view follows the static VpnManager.state, not the state passed to
                    // this callback.
                    VpnState current = VpnManager.state;
                    if (current == VpnState.IDLE) {
                        // IDLE while the signal service still reports a connection keeps the timer
                        // running instead of showing the idle screen.
                        if (SignalService.isConnected()) {
                            statusView.startUpdateTimer();
                        } else {
                            statusView.progressView.setStatusWithInvalidate(DashedCircularProgress.Status.IDLE);
                            statusView.progressView.setLast(0.0F);
                            statusView.showIdle();
                            statusView.connectTimeView.setText("00:00:00");
                            statusView.stopUpdateTimer();
                        }
                    } else if (current == VpnState.CONNECTING) {
                        // Each CONNECTING state arms a 30 s timeout task and shows the ring full
                        // in PROGRESS.
                        statusView.handler.postDelayed(statusView.connectTimeoutTask, 30000L);
                        statusView.progressView.setStatusWithInvalidate(DashedCircularProgress.Status.PROGRESS);
                        statusView.progressView.setValue(100.0F);
                    } else if (current == VpnState.CONNECTED) {
                        Log.e("kkkkkkkkkkkkkk", "........1111111111........op_connected........");
                        statusView.startUpdateTimer();
                    } else if (current == VpnState.ERROR) {
                        statusView.showError();
                    } else if (current == VpnState.FAIL) {
                        statusView.showError();
                    } else if (current == VpnState.DISCONNECT) {
                        statusView.showIdle();
                        statusView.connectTimeView.setText("00:00:00");
                        statusView.stopUpdateTimer();
                    }
                    VpnState newState = VpnManager.state;
                    // Button text: a live manager connection shows "connected" and CONNECTING
                    // shows "connecting". DISCONNECT, NET_ERROR and IDLE show "connect". CONNECTED
                    // without a live manager connection shows "retry" only while the signal
                    // service is up, and any other state shows "retry".
                    int textId = R.string.op_connect;
                    if (statusView.vpnManager.isConnected()) {
                        Log.e("kkkkkkkkkkkkkk", "................op_connected........");
                        textId = R.string.op_connected;
                    } else if (newState == VpnState.CONNECTING) {
                        textId = R.string.op_connecting;
                    } else if (newState != VpnState.DISCONNECT && newState != VpnState.NET_ERROR
                            && newState != VpnState.IDLE) {
                        if (newState == VpnState.CONNECTED) {
                            if (SignalService.isConnected()) {
                                textId = R.string.op_retry;
                            }
                        } else {
                            textId = R.string.op_retry;
                        }
                    }
                    statusView.connectButton.setBackgroundDrawable(statusView.getResources().getDrawable(R.drawable.connect_bg));
                    statusView.connectButton.setText(textId);
                    statusView.updateConnectionViews();
                }
            }

            if (state == VpnState.CONNECTING) {
                if (serverImage != null)
                    serverImage.setEnabled(false);
                // While connecting, the server picker is disabled and drawn at half alpha. Every
                // other state restores it.
                serverImage.setAlpha(0.5f);
            } else {
                if (serverImage != null)
                    serverImage.setEnabled(true);
                serverImage.setAlpha(1.0f);
                // Only FAIL goes on to the counters below. All other states stop here.
                if (state != VpnState.FAIL) {
                    return;
                }
                // The stored refresh record is JSON with "isSuccessed" and "refreshTime". An empty
                // string or a parse failure counts as no record.
                String refreshInfo = VpnUtils.getString(context, null,
                        "vpn_service_manual_refresh_time", "");
                boolean needRefresh = true;
                if (!TextUtils.isEmpty(refreshInfo)) {
                    RefreshStatus refreshStatus;
                    try {
                        JSONObject json = new JSONObject(refreshInfo);
                        refreshStatus = new RefreshStatus();
                        refreshStatus.success = json.getBoolean("isSuccessed");
                        refreshStatus.refreshTime = json.getLong("refreshTime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshStatus = null;
                    }
                    if (refreshStatus != null && refreshStatus.success
                            && refreshStatus.refreshTime != 0) {
                        // Only a successful record with a nonzero time can clear needRefresh, and
                        // then only if VpnHelper.isExpired judges that time still fresh.
                        needRefresh = VpnHelper.isExpired(refreshStatus.refreshTime, 12, 5);
                    }
                }
                // With no fresh successful refresh, the failure counts toward failCount; otherwise
                // it counts toward retryCount. Both paths show the error state.
                if (needRefresh) {
                    ++failCount;
                    if (vpnStatusView != null) {
                        vpnStatusView.showError();
                    }
                    return;
                }
                ++retryCount;
                if (vpnStatusView != null) {
                    vpnStatusView.showError();
                }
            }
        }
    };

    /**
     * Handed to the status view in onCreate and in initStatusView, so both bind the same listener.
     */
    public SignalListener signalCallback = new MainActivityConnectListener(this);

    @Override
    public boolean allowsBackgroundWork() {
        return true;
    }

    /**
     * Builds the screen: colors the status bar on Lollipop and later, reads the startup flag,
     * attaches to VpnManager, binds views and click targets, shows the current server, registers
     * the receiver, and decides whether auto connect is pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.main_color));
        }


        // The static flag is read here, before onStart clears it.
        if (ItemRegistry.startupPending) {
            skipStartupChecks = true;
        }



        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            getActionBar().setDisplayShowTitleEnabled(false);
        }
        vpnManager = VpnManager.instance;


        if (vpnManager == null) {
            vpnManager = VpnManager.getInstance(getApplicationContext());
        }
        // Adds the callback only when absent, so the same listener object is never in the list
        // twice.
        if (vpnManager.indexOfListener(vpnCallback) == -1) {
            vpnManager.listeners.add(vpnCallback);
        }

        selectServerLayout = (RelativeLayout) findViewById(R.id.select_server);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);



        vpnStatusView = (VpnStatusView) findViewById(R.id.vpn_status_view);
        vpnStatusView.setSignalImpl(signalCallback);


        settingMenuLayout = (RelativeLayout) findViewById(R.id.menu_setting);

        privacyLayout = (RelativeLayout) findViewById(R.id.privacy);
        vpnSettingLayout = (RelativeLayout) findViewById(R.id.menu_vpn_setting);
        serverImage = (ImageView) findViewById(R.id.img_server);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        countryNameText = (TextView) findViewById(R.id.country_name);

        privacyLayout.setOnClickListener(this);


        vipProfileLayout = (LinearLayout) findViewById(R.id.menu_vip_profile_layout);


        // All these views route to onClick. menu_left is not held in a field, so onClick matches
        // it by id.
        View[] clickViewCollection = {settingMenuLayout, bottomLayout, selectServerLayout, vpnSettingLayout
                , serverImage, vipProfileLayout, findViewById(R.id.menu_left)};

        for (View v : clickViewCollection) {
            v.setOnClickListener(this);
        }

        // Shows the manager's current server at once, without waiting for an onServerChanged
        // callback.
        refreshCountryFlag();

        operationReceiver = new OperationReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("secure_handler_operation_on_mainactivity");
        ContextCompat.registerReceiver(this, operationReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // The setting stores 0 when auto connect is on.
        autoConnectPending = savedInstanceState == null
                && VpnUtils.getInt(context, null, "vpn_auto_connect_when_starts_1", -1) == 0;
    }

    /** With auto connect on, sends operation 108 once, when the first server list is held. */
    public void autoConnectOnce() {
        // Needs a server list. Clearing the flag before sending means the onResume and operation
        // 105 paths together send 108 at most once per activity instance.
        if (autoConnectPending && vpnManager.serverConfig != null) {
            autoConnectPending = false;
            AdEligibilityChecker.sendOperation(context, 108);
        }
    }


    /**
     * Tap on the status view's button or circle: VpnManager.connect() is the toggle (consent,
     * cancel-connecting dialog, disconnect dialog, or a new connect).
     */
    public void toggleConnection() {
        vpnManager.connect();
    }

    /**
     * Only in selectMode 0, and only when neither connected nor connecting, does the server bar
     * fall back to the generic icon and "choose server".
     */
    public void resetServerDisplay() {
        VpnManager manager = vpnManager;
        if (manager.selectMode == 0
                && VpnManager.state != VpnState.CONNECTED
                && VpnManager.state != VpnState.CONNECTING) {
            serverImage.setImageResource(R.drawable.icon_fast_servers);
            countryNameText.setText(getResources().getString(R.string.choose_server));
        }
    }

    /**
     * The label is free unless user info exists and the user is VIP. Then using_plan 0, 1, 2 and 3
     * map to weekly, monthly, yearly and daily; a missing key or any other value stays free.
     */
    public void updatePlanName() {
        boolean isVip = ActivityHelper.isVip(this.context);
        String planType = getString(R.string.plan_free);
        if (ActivityFilter.getUserInfo(this.context) != null && isVip) {
            Context context = this.context;
            JSONObject planInfo = ActivityHelper.getPlanInfo(context);
            if (planInfo == null || !planInfo.has("using_plan")) {
                planType = context.getString(R.string.plan_free);
            } else {
                int usingPlan = planInfo.optInt("using_plan", -1);
                switch (usingPlan) {
                    case 0:
                        planType = context.getString(R.string.plan_weekly);
                        break;
                    case 1:
                        planType = context.getString(R.string.plan_monthly);
                        break;
                    case 2:
                        planType = context.getString(R.string.plan_yearly);
                        break;
                    case 3:
                        planType = context.getString(R.string.plan_daily);
                        break;
                    default:
                        planType = context.getString(R.string.plan_free);
                        break;
                }
            }
        }
        // The plan label sits in the drawer's VIP profile entry.
        ((TextView) findViewById(R.id.plan_name)).setText(planType);
    }

    /**
     * Binds the status view lazily, so lifecycle methods that run before or without onCreate's
     * binding still find it.
     */
    public final void initStatusView() {
        if (vpnStatusView == null) {
            vpnStatusView = (VpnStatusView) findViewById(R.id.vpn_status_view);
            vpnStatusView.setSignalImpl(signalCallback);
        }
    }

    /**
     * Clears the startup flag, starts the status timer, and starts AppService when it is not
     * running. On Android O and later it starts only while the device is interactive; any
     * Throwable from starting is printed and ignored.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (ItemRegistry.startupPending) {
            ItemRegistry.startupPending = false;
        }
        initStatusView();
        vpnStatusView.startUpdateTimer();



        Context context = this.context;
        if (AppService.instance == null) {
            try {
                boolean needStart = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (!powerManager.isScreenOn()) {
                            needStart = false;
                        }
                    } else {
                        if (!powerManager.isInteractive()) {
                            needStart = false;
                        }
                    }
                }
                if (needStart) {
                    Intent startServiceIntent = new Intent(context, AppService.class);
                    context.startService(startServiceIntent);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

    }

    /**
     * Stops the status view's timer while hidden; onStart restarts it.
     */
    @Override
    public void onStop() {
        super.onStop();
        initStatusView();
        vpnStatusView.stopUpdateTimer();
    }

    /**
     * Opens settings, the server list, the privacy page in a browser, or the app list (for result
     * 1001), or toggles the drawer. Every target except the menu button also closes the drawer 400
     * ms later.
     */
    @Override
    public void onClick(View v) {
        if (v == settingMenuLayout) {
            startActivity(new Intent(context, SettingActivity.class));
        } else if (v == selectServerLayout) {
            startActivity(new Intent(context, ServicesActivity.class));
        } else if (v == privacyLayout) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://policy.example/vpnpolicy.html")));
        } else if (v == vpnSettingLayout) {
            // The first tap on the app list entry is remembered in a saved flag; later taps leave
            // it as is.
            if (!VpnUtils.getBoolean(context, null, "tap_menu_icon", false)) {
                VpnUtils.saveBoolean(context, null, "tap_menu_icon", true);
            }

            Intent i = new Intent(context, AppListActivity.class);
            startActivityForResult(i, 1001);
            ActivityFilter.recordEvent(MainActivity.this.context);




        } else if (v == bottomLayout) {
            // The bottom bar opens the server list only while no connection is in progress.
            if (!vpnManager.isConnecting()) {
                if (!VpnUtils.getBoolean(context, null, "tap_server_icon", false)) {
                    VpnUtils.saveBoolean(context, null, "tap_server_icon", true);
                }

                Intent intent = new Intent(this.context, ServicesActivity.class);

                startActivity(intent);
            }

        } else if (v.getId() == R.id.menu_left) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            // The menu button returns early, so toggling the drawer is not followed by the delayed
            // close below.
            return;
        }


        // The drawer is looked up again by id when the close runs. onConnecting clears the
        // activity handler, which cancels a close still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }, 400);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // 19 is the VPN consent result and starts the connection. 1001 is the app list result and
        // reconnects through reconnect() if connected.
        if (request == 19 && result == RESULT_OK) {

            vpnManager.connect();

        } else if (request == 1001 && result == RESULT_OK) {
            reconnect();

        } else {
            super.onActivityResult(request, result, data);
        }
    }

    /**
     * Marks the main screen as in the foreground, tries the one-time auto connect, resyncs the
     * connection display, maybe refreshes the plan label and VIP status, and shows the app list
     * entry only on Lollipop and later.
     */
    @Override
    public void onResume() {
        super.onResume();
        ItemRegistry.mainInBackground = false;
        initStatusView();
        autoConnectOnce();
        if (!skipStartupChecks) {
            AdEligibilityChecker.refreshAds(MainActivity.this.context, false);
            if (!reconnecting) {
                vpnStatusView.updateAreaVisibility(false);
            }
        }
        if (vpnManager.isConnected()) {
            // When the manager is connected but its state differs from the last one seen, it is
            // set to CONNECTED again so listeners redraw. Otherwise only the connection views
            // refresh.
            if (VpnManager.state != lastState) {
                vpnManager.setState(VpnState.CONNECTED);
            } else {
                if (!reconnecting) {
                    vpnStatusView.updateConnectionViews();
                }
            }
        }
        // The plan label and the VIP query below run only when ActivityFilter.recordEvent returns
        // true.
        if (ActivityFilter.recordEvent(getApplicationContext())){
            if (!skipStartupChecks) {


                updatePlanName();
            }
            Context context = this.context;
            if (!VipStatusChecker.running && VpnUtils.isNetworkAvailable(context)) {
                boolean needCheck = false;
                // The VIP query needs user info and an account token. It runs when no success time
                // is stored (0) or when VpnHelper.isExpired calls the stored time stale. It is
                // skipped while a checker is already running or the network is down.
                if (ActivityFilter.getUserInfo(context) != null && !TextUtils.isEmpty(ActivityHelper.getAccountToken(context))) {
                    long lastVipCheck = VpnUtils.getLong(context, null, "vip_status_query_success_time", 0L);
                    if (lastVipCheck == 0) {
                        needCheck = true;
                    } else {
                        needCheck = VpnHelper.isExpired(lastVipCheck, 12, 3);
                    }
                }
                if (needCheck) {
                    new VipStatusChecker(context).start();
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            VpnUtils.showView(vpnSettingLayout);
        } else {
            VpnUtils.hideView(vpnSettingLayout);
        }

    }

    /**
     * Returns false without side effects when not connected. Otherwise it flags reconnecting,
     * posts a 400 ms progress animation, and disconnects. On success it sets IDLE and, 240 ms
     * later, scheduleServerUpdate() connects again.
     */
    public boolean reconnect() {
        if (!vpnManager.isConnected()) {
            return false;
        }
        reconnecting = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again at run time: if the disconnect already finished within the 400 ms,
                // or the activity is gone, the animation is skipped.
                if (vpnManager.isConnected() && !destroyed) {
                    VpnStatusView statusView = vpnStatusView;
                    statusView.stopUpdateTimer();
                    ConnectionInfo current = statusView.vpnManager.mCurServer;
                    if (current != null) {
                        ServerNode server = current.node;
                        if (server != null) {
                            // The area label uses the server's area name, falls back to the
                            // country's display name, and uses the raw code if building that name
                            // throws.
                            String areaName = server.area;
                            if (!TextUtils.isEmpty(areaName)) {
                                statusView.areaNameView.setText(areaName);
                            } else {
                                try {
                                    statusView.areaNameView.setText(new Locale("", statusView.vpnManager.mCurServer.node.countryCode).getDisplayCountry());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    statusView.areaNameView.setText(statusView.vpnManager.mCurServer.node.countryCode);
                                }
                            }
                            VpnUtils.showView(statusView.areaNameView);
                        }
                    }
                    VpnUtils.hideView(statusView.connectTimeView);
                    VpnUtils.hideView(statusView.descriptionView);
                    DashedCircularProgress progress = statusView.progressView;
                    // A running animator is cancelled first, so two color fades never run at once.
                    // The ring is then set full at 100, and a new 1 s fade moves it from the base
                    // color to the progress color.
                    ValueAnimator animator = progress.animator;
                    if (animator != null) {
                        animator.cancel();
                    }
                    progress.setStatus(DashedCircularProgress.Status.PROGRESS);
                    progress.value = 100.0F;
                    progress.progressRing.setProgress(100.0F);
                    progress.progressRing.setColor(progress.progressColor);
                    progress.lastValue = 100.0F;
                    // 从空闲颜色过渡到进度颜色
                    (progress.animator = ValueAnimator.ofObject(progress.new ColorEvaluator(),
                            progress.internalBaseColor, progress.progressColor)).setDuration(1000L);
                    progress.animator.addUpdateListener(progress.new ProgressColorUpdateListener());
                    progress.animator.addListener(new ResetAnimationListener(progress));
                    progress.animator.start();
                    progress.invalidate();
                }
            }
        }, 400);
        vpnManager.disconnect(new NetworkRequest.RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                vpnManager.setState(VpnState.IDLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleServerUpdate();
                    }
                }, 240);

            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onStart() {
            }
        });
        return true;
    }

    /**
     * Clears reconnecting at once. 100 ms later it picks a server if none is pinned, then calls
     * connect() whether or not a new server was chosen. It is synchronized on the activity.
     */
    public synchronized void scheduleServerUpdate() {
        reconnecting = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VpnManager manager = vpnManager;
                // A new server is chosen only in selectMode 0 and only while neither connected nor
                // connecting. Otherwise connect() runs with the current server.
                if (manager.selectMode == 0
                        && !manager.isConnected()
                        && !vpnManager.isConnecting()) {
                    ConnectionInfo newConnection;
                    if (ActivityHelper.isVip(context)) {
                        VpnManager current = vpnManager;
                        ServerResponse response = current.serverConfig;

                        // A VIP user with VIP nodes gets the first server whose VIP flag matches
                        // the previous server, or VIP when there was none. Everyone else gets the
                        // first non-VIP server.
                        if (response.vipGroup != null
                                && response.vipGroup.nodes != null) {
                            ConnectionInfo oldConnection = current.mCurServer;
                            if (oldConnection != null) {
                                newConnection = VpnUtils.getFirstConnection(response,
                                        oldConnection.node.vip);
                            } else {
                                newConnection = VpnUtils.getFirstConnection(response, true);
                            }

                        } else {
                            newConnection = VpnUtils.getFirstConnection(vpnManager.serverConfig,
                                    false);
                        }

                    } else {
                        newConnection = VpnUtils.getFirstConnection(vpnManager.serverConfig,
                                false);

                    }
                    vpnManager.setCurrentServer(newConnection);
                }
                vpnManager.connect();
            }
        }, 100);
    }

    /**
     * Does nothing without a current server and node. Otherwise it shows the country's display
     * name and the flag drawable found by name.
     */
    public void refreshCountryFlag() {
        ConnectionInfo currentServer = vpnManager.mCurServer;
        if (currentServer != null && currentServer.node != null) {
            Locale locale = new Locale("", currentServer.node.countryCode);
            String countryName = locale.getDisplayCountry();

            countryNameText.setText(countryName);
            // 国家地域缩写小写首字母
            // eg:美国 - US
            //  新加坡 - SG
            // drawable中图片命名规则 flag_地域缩写（小写）
            int countryId = this.context.getResources().getIdentifier("flag_" + currentServer.node.countryCode.toLowerCase(Locale.US), "drawable", this.context.getPackageName());
            // getIdentifier returns 0 for a missing drawable. Then the bar shows the generic icon
            // and "choose server" instead of a blank flag.
            if (countryId == 0) {

                countryNameText.setText(getResources().getString(R.string.choose_server));
                countryId = R.drawable.icon_fast_servers;
            }
            // If setting the image throws, the bar falls back to the same generic icon and text.
            try {

                serverImage.setImageResource(countryId);
            } catch (Exception ex) {
                countryNameText.setText(getResources().getString(R.string.choose_server));
                serverImage.setImageResource(R.drawable.icon_fast_servers) ;
            }
        }
    }

    /**
     * Back closes an open drawer. Otherwise the task moves to the background instead of finishing,
     * so the activity and its listeners stay alive.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            moveTaskToBack(true);
        }
    }


    /**
     * Every menu item is reported as handled, and none triggers an action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return true;
    }

    /**
     * Only makes sure the status view is bound; the timer stops in onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        initStatusView();
    }

    /**
     * Tears down in reverse of onCreate: unregisters the receiver (ignoring errors), marks the
     * screen as in the background, dismisses a showing update dialog and removes vpnCallback by
     * index before super.onDestroy().
     */
    @Override
    public void onDestroy() {
        if (operationReceiver != null) {
            try {
                unregisterReceiver(operationReceiver);
            } catch (Throwable throwable) {
                // ignore
            }

            operationReceiver = null;
        }
        ItemRegistry.mainInBackground = true;

        UpdateDialog dialogHelper = updateDialogHelper;
        if (dialogHelper != null) {
            Dialog dialog = dialogHelper.dialog;
            if (dialog != null && dialog.isShowing()) {
                dialogHelper.dialog.dismiss();
            }
        }
        VpnManager manager = vpnManager;
        int listenerIndex = manager.indexOfListener(vpnCallback);
        if (listenerIndex >= 0) {
            manager.listeners.remove(listenerIndex);
        }
        super.onDestroy();
    }

    /**
     * Wraps the given view in an AlertDialog with no title bar that does not close on an outside
     * touch. The dialog is returned unshown.
     */
    public AlertDialog createDialog(View contentView, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(contentView);
        AlertDialog dialog = dialogBuilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    /**
     * Posted 60 s after each connect. It refreshes ads only if the activity is alive and still
     * connected, and ignores any exception.
     */
    public Runnable adRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!destroyed && vpnManager.isConnected()) {
                    AdEligibilityChecker.refreshAds(context, false);
                }
            } catch (Exception e) {
            }
        }
    };


}
