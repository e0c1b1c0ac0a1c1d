/*
 * Base fragment for a server list. Subclasses supply the adapter through createAdapter, and this
 * class fills it from VpnManager's serverConfig, switches between the list and an error layout,
 * and turns taps into server selections on the owning ServicesActivity. onCreate caches the
 * activity and VpnManager.instance, which later methods rely on. onViewCreated wires the views and
 * requests a Facebook native banner only when a network is active. The ad listener classes then
 * read and write the public ad fields. Tapping the header picks automatic mode; tapping a row
 * picks manual mode and that node.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.VpnHelper;
import app.ad.ActivityFilter;
import app.ui.adapter.ServerListAdapter;
import app.vpn.manager.VpnManager;
import app.vpn.manager.model.ConnectionInfo;
import app.vpn.manager.model.ServerNode;
import app.server.model.ServerResponse;
import app.vpn.util.VpnUtils;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.activity.ServicesActivity;

import java.util.List;

/**
 * @function: 服务器列表基类
 */
public abstract class ServerListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public ServicesActivity activity;
    public VpnManager vpnManager;

    public View headerView;
    public ListView serverList;
    public ServerListAdapter adapter;

    public RelativeLayout headerLayout;

    public FrameLayout illegalUserLayout;


    public NativeAdLayout adContainer;
    public NativeBannerAd bannerAd;
    public UnifiedNativeAd googleAd;
    public LinearLayout adLayout;
    public FrameLayout loadingLayout, bottomLayout,googleAdPlaceholder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast to ServicesActivity, because the fragment reads its refreshLayout and calls
        // setSelectedService and onRefresh; it must be hosted by that activity.
        this.activity = (ServicesActivity) this.getActivity();
        this.vpnManager = VpnManager.instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates nothing and returns null when this.getActivity() yields no activity.
        final Activity act = this.getActivity();
        // A null view also means onViewCreated is not called, so none of the wiring there runs.
        if (act == null) {
            return null;
        }
        return inflater.inflate(R.layout.fragment_server_list, container, false);
    }




    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        headerView = View.inflate(activity, R.layout.view_services_list_header, null);
        serverList = view.findViewById(R.id.server_list);
        // illegalUserLayout and serverList are looked up before showServers because
        // refreshVisibility, which showServers calls, shows or hides both.
        illegalUserLayout = view.findViewById(R.id.illegal_user_layout);
        adapter = createAdapter();
        showServers(vpnManager.serverConfig);
        // The header is added as non-selectable, so taps on it do not reach onItemClick. It is
        // added before setAdapter, which older Android versions require.
        serverList.addHeaderView(headerView, null, false);
        serverList.setAdapter(adapter);
        serverList.setOnItemClickListener(this);
        // The pull-down gesture only starts once this list is scrolled to its top.
        activity.refreshLayout.setScrollableChildView(serverList);


        this.headerLayout = headerView.findViewById(R.id.header_layout);


            // 0：自动选择，1：手动选择列表中的服务器
            if (this.vpnManager.selectMode == 0) {



                    if (!VpnUtils.isNetworkAvailable(this.activity) || vpnManager.mCurServer != null) {

                        ConnectionInfo connection = vpnManager.mCurServer;
                        if (connection != null) {
                            boolean vip = connection.node.vip;
                        }
                    }
            } else if (this.vpnManager.isConnected() && this.vpnManager.selectMode == 1&&!vpnManager.mCurServer.node.vip) {
                // This branch covers manual mode while connected to a non-VIP node: the current
                // connection is refreshed against the latest node list, or against null when no
                // config is loaded.
                List<ServerNode> serverNodes = this.vpnManager.serverConfig != null ? this.vpnManager.serverConfig.nodes : null;
                VpnUtils.updateConnection(vpnManager.mCurServer, serverNodes);
            }

        this.headerLayout.setOnClickListener(this);
         // The adapter only checks whether this listener is set; the interface has no methods.
         adapter.listener =new ServerListAdapter.ServerClickListener() {
         };

        // 刷新页面显示
        refreshVisibility();

        this.illegalUserLayout.findViewById(R.id.btn_refresh).setOnClickListener(this);


        // These ad views must be found before loadAd below, because the ad listeners dereference
        // them.
        bottomLayout = (FrameLayout) view.findViewById(R.id.linear_bottom);
        googleAdPlaceholder = (FrameLayout) view.findViewById(R.id.fl_adplaceholder);
        loadingLayout = (FrameLayout) view.findViewById(R.id.lytTemp);
        adContainer = (NativeAdLayout) view.findViewById(R.id.native_ad_container);



        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isInternetAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();



        // Without a connection no ad is requested and the bottom ad area is hidden.
        if (isInternetAvailable) {
            bannerAd = new NativeBannerAd(activity, getResources().getString(R.string.FB_SMALL_NATIVE_BANNER));
            bannerAd.setAdListener(new FbAdListener(this));

            bannerAd.loadAd();
        } else {
            bottomLayout.setVisibility(View.GONE);
        }


    }

    public final void refreshVisibility() {
        // Does nothing unless this.isAdded() is true.
        if (!this.isAdded()) {
            return;
        }

        if (this.adapter == null) {
            this.adapter = this.createAdapter();
        }

        // Reads as (adapter present and empty) or blocked. For example, zero servers, or a blocked
        // state with any count, shows the error layout instead of the list.
        if (this.adapter != null && this.adapter.getCount() <= 0 || VpnManager.instance.isBlocked()) {

            VpnUtils.showView(this.illegalUserLayout);
            VpnUtils.hideView(this.serverList);
        } else {
            VpnUtils.hideView(this.illegalUserLayout);
            VpnUtils.showView(this.serverList);
        }
    }


    /**
     * Does nothing unless the fragment is attached. A null response or node list keeps the current
     * rows but still notifies the list and refreshes visibility.
     */
    public void showServers(ServerResponse response) {
        if(isAdded()){
            if (this.adapter == null) {
                this.adapter = this.createAdapter();
            }
            if (this.adapter != null) {
                if (response != null && response.nodes != null) {
                    // Rows are replaced in place. referenceTime is set before pickBestNodes, so
                    // the selection and the adapter's signal levels use the same value.
                    adapter.servers.clear();
                    adapter.referenceTime = VpnUtils.secondsSinceRefresh();
                    Log.e("kkkkkkkkkkkkkkk", "..............FreeServersAdapter................");
                    adapter.servers.addAll(VpnUtils.pickBestNodes(response.nodes,

                            (adapter.referenceTime), false));
                    Log.e("kkkkkkkkkkkkkkk", "..............FreeServersAdapter.....f1454e..........."+adapter.servers.size());
                }
                adapter.notifyDataSetChanged();
            }
            refreshVisibility();
        }

    }

    @Override
    public void onClick(View view) {

        if (view == this.headerLayout) {
                // The header does nothing while the list is empty.
                if (this.adapter != null && this.adapter.getCount() > 0) {
                    this.vpnManager.selectMode = 0;

                    this.activity.setSelectedService(VpnUtils.getFirstConnection(this.vpnManager.serverConfig, false));


                }
        } else if (view == this.illegalUserLayout.findViewById(R.id.btn_refresh)) {
            ServicesActivity servicesActivity = this.activity;
                SwipeRefreshLayout layout = servicesActivity.refreshLayout;
                if (!layout.isRefreshing()) {
                    // setRefreshing only starts the spinner and does not invoke the refresh
                    // listener, so onRefresh is called directly.
                    layout.setRefreshing(true);
                }
                servicesActivity.onRefresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Any Throwable in these steps is swallowed; a failed tap keeps whatever was already set,
        // including selectMode 1.
        try {
            this.vpnManager.selectMode = 1;
            // parent.getAdapter() is the header-wrapping adapter, whose getItem accounts for the
            // header row, so position maps to the right node.
            final ServerNode server = (ServerNode) parent.getAdapter().getItem(position);


            final ConnectionInfo connectionInfo = new ConnectionInfo();

            // The tapped node is matched against the current serverConfig through
            // VpnUtils.findBestMatch before being selected.
            connectionInfo.node = VpnUtils.findBestMatch(server, VpnManager.instance.serverConfig);
            this.activity.setSelectedService(connectionInfo);

            VpnHelper.buildCommonParams(activity);
            ActivityFilter.apply(activity);
        } catch (Throwable ignored) {
        }

    }

    /**
     * Called once in onViewCreated, and also by refreshVisibility and showServers whenever adapter
     * is still null.
     */
    public abstract ServerListAdapter createAdapter();


}
