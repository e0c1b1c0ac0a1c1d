/*
 * Lists VPN servers on a one-page ViewPager whose only page is a single FreeServerFragment, with
 * pull-to-refresh and a toolbar icon that both lead to onRefresh. onRefresh starts a DataSyncTask,
 * or marks a refresh as pending if one is already running. A broadcast with operation 105 then
 * redraws the fragment from vpnManager.serverConfig and, while the spinner is showing, posts
 * ServicesRefreshTask. Choosing a server passes it to VpnManager and closes the screen. The
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.garvira.skappmaster.fastvpn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.utils.view.SignalSwipeRefreshLayout;
import com.garvira.skappmaster.fastvpn.view.Toolbar;

import app.base.ui.BaseActivity;
import app.vpn.client.core.base.task.ProfileLoadTask;
import app.ads.callback.ServicesRefreshTask;
import app.vpn.util.VpnUtils;
import app.vpn.client.core.common.work.WorkTask;
import app.ui.fragment.FreeServerFragment;
import app.ui.fragment.ServerListFragment;
import app.ad.AdEligibilityChecker;
import app.vpn.manager.VpnManager;
import app.vpn.manager.model.ConnectionInfo;
import app.vpn.client.core.server.sync.DataSyncTask;

import java.util.ArrayList;

/**
 * This activity shows the list of available services using {@link FreeServerFragment}.
 */
public class ServicesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public Toolbar toolbar;

    public ViewPager viewPager;

    public SignalSwipeRefreshLayout refreshLayout;

    public ImageView rightIcon;

    /**
     * Shared VpnManager instance; its serverConfig is what the list shows.
     */
    public VpnManager vpnManager;

    /**
     * Set from the "purchase" extra (false when absent); checkPurchase starts a profile load only
     * when it is true.
     */
    public boolean fromPurchase = false;

    /**
     * After onCreate both fields point to the same FreeServerFragment instance.
     */
    public ServerListFragment currentPage, serverListFragment;

    public ServiceOperationReceiver operationReceiver;


    /**
     * Connectivity captured in onCreate; onResume compares against it to decide whether to redraw
     * the list.
     */
    public boolean lastNetworkState = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_services);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.main_color));

        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.menu_main_services));
        toolbar.setIconLeft(R.drawable.ic_back_black);
        setupViews();

        vpnManager = VpnManager.instance;
        lastNetworkState = VpnUtils.isNetworkAvailable(context);

        Intent i = getIntent();
        if (i != null) {
            fromPurchase = getIntent().getBooleanExtra("purchase", false);
        }

        rightIcon = findViewById(R.id.tb_right_icon);

        refreshLayout = findViewById(R.id.service_refresh_layout);
        // Swipe gestures call this activity's onRefresh.
        refreshLayout.setOnRefreshListener(this);

        // Created once here and returned by the adapter for every position, so the pager always
        // shows this instance.
        serverListFragment = new FreeServerFragment();

        viewPager = findViewById(R.id.service_viewpager);
        viewPager.setAdapter(new ServicesPagerAdapter(getSupportFragmentManager()));

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // While the spinner shows, page changes leave the enabled state unchanged.
                if (refreshLayout.isRefreshing()) {
                    return;
                }

                if (position == 1) {
                    if (refreshLayout.isEnabled()) {
                        refreshLayout.setEnabled(false);
                    }
                } else {
                    if (!refreshLayout.isEnabled()) {
                        refreshLayout.setEnabled(true);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {


                // Uses currentPage, which is assigned after this listener is added.
                refreshLayout.setScrollableChildView(currentPage.serverList);
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);

        viewPager.setCurrentItem(0);
        currentPage = serverListFragment;

        // The loop wires every view in the array to onClick; only the right toolbar icon is
        // listed.
        View[] buttons = new View[]{rightIcon};
        for (View v : buttons) {
            v.setOnClickListener(this);
        }

        // Registered as not exported, so broadcasts from other apps are not delivered to it;
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter("secure_handler_operation_on_mainactivity");
        operationReceiver = new ServiceOperationReceiver();
        androidx.core.content.ContextCompat.registerReceiver(this, operationReceiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean usesToolbar() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // setRefreshing(true) does not call the refresh listener, so the spinner is shown first
        // and onRefresh is then called directly.
        if (v == rightIcon) {
            if (!refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            }
            onRefresh();
        }
    }

    @Override
    public void onDestroy() {
        if (operationReceiver != null) {
            unregisterReceiver(operationReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws only when connectivity differs from the state seen in onCreate. This method
        // leaves lastNetworkState as it was, and any exception from the redraw is dropped.
        if (lastNetworkState != VpnUtils.isNetworkAvailable(context)) {
            try {
                serverListFragment.showServers(vpnManager.serverConfig);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Points the refresh layout at the current page's list and, when opened with the purchase
     * flag, runs a ProfileLoadTask on a new thread with an empty callback.
     */
    @Override
    public void checkPurchase() {
        refreshLayout.setScrollableChildView(currentPage.serverList);
        if (fromPurchase) {
            final WorkTask task = new ProfileLoadTask();
            task.callback = new WorkTask.WorkCallback() {
            };
            task.thread = new Thread(task);
            task.thread.start();
        }
    }

    @Override
    public void onRefresh() {
        // Offline, nothing is synced; a short toast is shown and, if the spinner is visible,
        // ServicesRefreshTask is posted 100 ms later.
        if (!VpnUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.tip_no_network_desc, Toast.LENGTH_SHORT).show();
            if (refreshLayout.isRefreshing()) {
                handler.postDelayed(new ServicesRefreshTask(ServicesActivity.this), 100);
            }
            return;
        }
        // The static DataSyncTask.isRunning flag keeps a second sync from starting; refreshPending
        // is set in its place.
        if (DataSyncTask.isRunning) {
            DataSyncTask.refreshPending = true;
        } else {
            // When the manager is paused, its retryCount goes up by one before the new sync
            // starts.
            if (vpnManager.paused) {
                vpnManager.retryCount++;
            }
            new DataSyncTask(context, true).start();
        }
    }

    /**
     * Stores the choice, posts NotifyServerSelected to the manager's handler and closes this screen.
     */
    public void setSelectedService(ConnectionInfo connectionInfo) {
        vpnManager.setCurrentServer(connectionInfo);
        vpnManager.handler.post(vpnManager.new NotifyServerSelected());
        finish();

        // finish() only schedules the close, so the context is still usable for this check.
        AdEligibilityChecker.check(context, 107);
    }


    /**
     * Ignores broadcasts once the activity is destroyed. For operation 105 (-1 when the extra is
     * missing) with "need_to_update_ui" true, it schedules a redraw 500 ms later; any other
     * operation, or false, does nothing.
     */
    public class ServiceOperationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (destroyed) {
                return;
            }

            if (TextUtils.equals(intent.getAction(), "secure_handler_operation_on_mainactivity")) {
                int operation = intent.getIntExtra("operation", -1);

                if (operation == 105) {
                    boolean need = intent.getBooleanExtra("need_to_update_ui", false);
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {

                            // Checked again because the activity can be destroyed during the 500
                            // ms delay.
                            if (!destroyed) {
                                try {
                                    // A NullPointerException from the redraw is logged, and the
                                    // spinner check still runs.
                                    serverListFragment.showServers(vpnManager.serverConfig);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }

                                if (refreshLayout.isRefreshing()) {
                                    handler.postDelayed(new ServicesRefreshTask(ServicesActivity.this), 100);
                                }

                            }
                        }
                    };
                    if (need) {
                        handler.postDelayed(task, 500);
                    }
                }

            }
        }
    }

    /**
     * Serves the single server-list page.
     */
    public class ServicesPagerAdapter extends FragmentPagerAdapter {

        public ServicesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            return serverListFragment;
        }

        @Override
        public int getCount() {
            // One page, matching the single fragment returned by getItem.
            return 1;
        }
    }
}
