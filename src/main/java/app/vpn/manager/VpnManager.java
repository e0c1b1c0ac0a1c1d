/*
 * Drives one VPN connection at a time. It keeps the server lists from a ServerResponse and picks a
 * current node. It builds a VpnConfig for that node and hands it to the tunnel helper. It then
 * reports success after a short delay (fast connect) or runs a ping check through ConnectAttempt,
 * which on failure tries the next unused server or stops with FAIL. Every step reads and writes
 * the same fields (mCurServer, the static state, usedServers, pingTester), and listeners hear of
 * each change through Runnables posted to one Handler. updateServers must fill serverConfig and
 * the lists before connect, or connect ends in NotifyNoConfig and ERROR.
 */
package app.vpn.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.activity.MainActivity;
import com.garvira.skappmaster.fastvpn.service.SecureService;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;
import com.veltazo.lib.model.VpnConfig;

import app.ad.ActivityFilter;
import app.ad.AdEligibilityChecker;
import app.ad.AdTimer;
import app.base.ItemRegistry;
import app.base.VpnHelper;
import app.base.ping.ConnectRequest;
import app.base.ping.PingCallback;
import app.base.ping.PingLoader;
import app.base.ping.PingTester;
import app.base.ping.SpeedTester;
import app.common.ActivityHelper;
import app.data.store.SettingsStore;
import app.server.cache.ServerCache;
import app.server.model.ServerResponse;
import app.server.model.UserAuth;
import app.vpn.manager.listener.VpnListener;
import app.vpn.manager.model.ConnectionInfo;
import app.vpn.manager.model.ServerNode;
import app.vpn.util.NetworkRequest;
import app.vpn.util.VpnUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance. The no-argument Handler binds to the Looper of the thread that
 * builds the instance, so every posted Notify* Runnable runs on that thread.
 */
public class VpnManager {
    /**
     * Written only by getInstance in this class. peekInstance returns it as is, so it is null
     * until the first getInstance call.
     */
    public static VpnManager instance;
    /**
     * Static, but written through setState and reset to IDLE by each constructor call.
     * NotifyStatusChanged reads it when it runs, not when it was posted.
     */
    public static VpnState state = VpnState.IDLE;
    /**
     * 0 lets ensureServer and findNextServer take any server. 1 makes ensureServer recheck a
     * chosen node against the live list. In findNextServer any non-zero value limits retries to
     * the current country, and to the current area when that area is set.
     */
    public int selectMode = 0;
    /**
     * Set by connect from isFastConnect just before startVpn. Retries that ConnectAttempt starts
     * reuse the value left by the last connect.
     */
    public boolean fastConnect = false;
    public boolean paused = false;
    public Context context;
    public Handler handler;
    public ServerResponse serverConfig;
    public ConnectionInfo mCurServer;
    /**
     * Filled by updateServers with the non-premium connections. findNextServer searches this list
     * when the vip flag is false.
     */
    public List<ConnectionInfo> serverCandidates;
    /**
     * Filled by updateServers with the premium connections. findNextServer searches it when the
     * vip flag is true.
     */
    public List<ConnectionInfo> secondaryServers;
    public List<VpnListener> listeners;
    public PingTester pingTester;
    /**
     * Maps each host tried since the last connect to its connection. connect clears it, startVpn
     * adds to it, and findNextServer skips every host in it so a failing host is not picked again.
     */
    public HashMap<String, ConnectionInfo> usedServers;

    public int retryCount = 0;
    /**
     * Counts failed ping checks. It is passed to AdTimer.recordAttempt and reset only in
     * OnConnected, so failures from an earlier connect that never succeeded add to the count.
     */
    public int failCount = 0;
    public long connectStartTime = 0L; //连接开始时间
    /**
     * Stays Integer.MAX_VALUE until a connect comes up and measures it; reset on each connect.
     */
    public long connectDuration = Integer.MAX_VALUE; //连接耗时: 毫秒
    /**
     * Device-wide TrafficStats totals captured when OnConnected runs. They are a snapshot, not
     * traffic through the tunnel.
     */
    public long rxBytes = 0L;
    public long txBytes = 0L;

    public static VpnManager peekInstance() {
        return instance;
    }

    /**
     * mCurServer is set at once, but listeners read it when NotifyServerChanged runs, so a later
     * change before that run is what they see.
     */
    public void setCurrentServer(ConnectionInfo server) {
        this.mCurServer = server;
        handler.post(new NotifyServerChanged());
    }

    /**
     * Only the first call's context is kept. Contexts passed on later calls are ignored.
     */
    public static VpnManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Public, so a direct call makes a second instance and also resets the shared static state to
     * IDLE. It must run on a thread with a Looper, because the no-argument Handler constructor
     * needs one.
     */
    public VpnManager(Context context) {
        this.context = context;
        this.handler = new Handler();
        selectMode = 0;
        mCurServer = null;
        state = VpnState.IDLE;
        this.serverCandidates = new ArrayList();
        this.secondaryServers = new ArrayList();
        this.listeners = new ArrayList();
        usedServers = new HashMap<>();
        // Made here, not at the first check, so a stop before that check cancels it too.
        pingTester = new PingTester(context);
        ServerCache.loadServers(context);
    }


    public int getSelectMode() {
        return selectMode;
    }

    public void startSpeedTest() {
        new SpeedTester(context).start();
    }

    public ConnectionInfo getCurrentServer() {
        return mCurServer;
    }

    /**
     * State is stored at once and read by the posted Runnable when it runs. For example,
     * CONNECTING then CONNECTED set back to back make listeners see CONNECTED twice.
     */
    public synchronized void setState(VpnState state) {
        this.state = state;
        handler.post(new NotifyStatusChanged());
    }

    /**
     * Works as a toggle and checks in a fixed order: VPN permission, a connect in progress, an
     * established connection, and only then a fresh connect.
     */
    public void connect() {
        try {
            //建立VPN 前其实需要用户授权的，通过这个函数请求，如果已经授权过了，会直接返回null，表示已经可以建立VPN
            Intent i = android.net.VpnService.prepare(this.context);
            // A non-null intent means the user has not yet granted VPN rights. The intent itself
            // is not passed on, because NotifyPermissionRequired only tells listeners, and connect
            // has to be called again after the grant.
            if (i != null) {
                handler.post(new NotifyPermissionRequired());
                return;
            } else if (isConnecting()) {
                Toast.makeText(context, "Vpn DisConnect successfully", Toast.LENGTH_SHORT).show();
                handler.post(new NotifyConnectConfirm());
                return;
            } else if (isConnected()) {
                //停止连接
                handler.post(new NotifyStopping());
            } else {
                // Without a network the method returns before any state change, so listeners get
                // no status event.
                if (!VpnUtils.isNetworkAvailable(this.context)) {
                    Toast.makeText(context, R.string.tip_no_network_desc, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isBlocked()) {
                    handler.post(new NotifyBlocked());
                    return;
                }
                // Starts before the candidate check, so it runs even when this connect then ends
                // with no config.
                JSONArray list = SettingsStore.getInstance().items;
                if (list != null && list.length() > 0) new PingLoader().start();

                // Only the non-premium list is checked here, so a response that holds premium
                // nodes alone stops at this point.
                if (this.serverCandidates == null || this.serverCandidates.size() <= 0) {
                    handler.post(new NotifyNoConfig());
                    setState(VpnState.ERROR);
                    return;
                }

                // Resets the timing for this attempt. usedServers is cleared so that every host
                // may be tried again on a fresh connect.
                connectStartTime = System.currentTimeMillis();
                connectDuration = Integer.MAX_VALUE;
                ActivityFilter.setConnectTime(context, 0L);
                if (usedServers != null) usedServers.clear();

                if (!ActivityHelper.isVip(context) && mCurServer != null && mCurServer.node != null &&
                        mCurServer.node.vip) {//非会员选择了付费节点,不直接连接
                    // State stays as it was. Listeners decide what follows for a non-member who
                    // picked a premium node.
                    handler.post(new NotifyConnectPending());
                    return;
                }

                UserAuth userAuth = this.createAuthInfo();

                // ensureServer may replace mCurServer through setCurrentServer before the config
                // is built, so the node used below can differ from the one the user saw.
                VpnConfig config = ensureServer(userAuth);
                if (config == null) {
                    handler.post(new NotifyNoConfig());
                    setState(VpnState.ERROR);
                    return;
                }

                //低版本系统，不支持黑白名单模式，所以连接前做次检查
                if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        || mCurServer.node.supportBt
                        || !AdEligibilityChecker.isEligible(context)) {
                    this.fastConnect = this.isFastConnect();
                    handler.post(new NotifyConnecting());
                    setState(VpnState.CONNECTING);
                    this.startVpn(config);
                } else {
                    handler.post(new NotifyUnsupported());
                    setState(VpnState.IDLE);
                }
            }
        } catch (NullPointerException e) {
            handler.post(new NotifyNoConfig());
            setState(VpnState.ERROR);
        }
    }

    /**
     * Called by connect and again by ConnectAttempt for each retry. Each call schedules its own
     * follow-up: OnConnected after 160 ms, or a new ping check after 800 ms.
     */
    public void startVpn(VpnConfig config) {
        try {
            String host = mCurServer.node.host;
            // A host keeps the first connection recorded for it. Its presence alone is what makes
            // findNextServer skip it.
            if (!usedServers.containsKey(host)) {
                usedServers.put(host, mCurServer);
            }
            Toast.makeText(context, "Vpn Connected", Toast.LENGTH_SHORT).show();
            //开启VPN
            SignalHelper.getInstance().startVpn(this.context, config, SecureService.class);

            // Clears the cancel flag that stopVpn sets, so a check after an earlier stop can
            // retry. The listener stays null until ConnectAttempt.run sets it.
            if (pingTester != null) {
                pingTester.cancelled = false;
                pingTester.listener = null;
            }

            // On the fast path the duration is measured at hand-off, not at a ping result. For
            // example, connect at 10000 ms and this line at 10250 ms give 250.
            if (this.fastConnect) {
                setListenersSuspended(true);
                connectDuration = System.currentTimeMillis() - connectStartTime;
                handler.postDelayed(new OnConnected(), 160L);
            } else {
                //非快速连接时，先做连通性检测
                setListenersSuspended(false);
                // The node's premium flag is passed as ConnectAttempt's vip, and on failure
                // that flag makes findNextServer search secondaryServers instead of
                // serverCandidates.
                handler.postDelayed(new ConnectAttempt(mCurServer.node.vip), (800L));
            }
        } catch (Throwable t) {
            // Any failure, including a null mCurServer, moves to ERROR, and no follow-up Runnable
            // is scheduled.
            setState(VpnState.ERROR);
        }
    }

    public boolean isConnecting() {
        return SignalService.isConnected() && state == VpnState.CONNECTING;
    }

    /**
     * IDLE counts as connected whenever the tunnel service is up. For example, a tunnel still
     * running when a new instance is built in IDLE makes the next connect post NotifyStopping.
     */
    public boolean isConnected() {
        return SignalService.isConnected() && (state == VpnState.CONNECTED || state == VpnState.IDLE);
    }

    public boolean isBlocked() {
        // True only when the stored "illegal" value, 200 by default, equals 400 and no saved user
        // auth exists. A signed-in user is never blocked by this check.
        return VpnUtils.getInt(this.context, null, "illegal", 200) == 400 &&
                ActivityFilter.getUserAuth(this.context) == null;
    }

    /**
     * Requires a positive saved "ping_succ_time", "is_ban" false, and a measured pingDelay above 0
     * on the current node. A first run with no saved time always gives false.
     */
    public boolean isFastConnect() {
        long success = VpnUtils.getLong(this.context, null, "ping_succ_time", 0L);
        if (success <= 0 || VpnUtils.getBoolean(this.context, null, "is_ban", false)) {
            return false;
        }
        return mCurServer != null && mCurServer.node != null && mCurServer.node.pingDelay > 0;
    }

    public void disconnect() {
        // State moves to DISCONNECT before the request runs. NotifyDisconnected is posted only on
        // success, and a failure adds just NotifyConnectResult(false).
        this.setState(VpnState.DISCONNECT);

        this.fetchWithCallback(new NoOpRequestCallback() {
            @Override
            public void onSuccess(Object result) {
                handler.post(new NotifyDisconnected());
            }
        });
    }

    /**
     * Like disconnect(), but the caller's callback hears how the stop went.
     */
    public void disconnect(NetworkRequest.RequestCallback callback) {
        this.setState(VpnState.DISCONNECT);
        this.fetchWithCallback(callback);
    }

    /**
     * Starts the tunnel again only when a node is set and the service is down. It calls
     * buildVpnConfig directly, skipping ensureServer's checks, leaves state unchanged, swallows
     * errors and returns false in every case.
     */
    public synchronized boolean restartVpn() {
        if (mCurServer != null && mCurServer.node != null) {
            if (!SignalService.isConnected() && this.context != null) {
                try {
                    UserAuth userAuth = this.createAuthInfo();
                    VpnConfig config = buildVpnConfig(userAuth);
                    SignalHelper.getInstance().startVpn(this.context, config, SecureService.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    /**
     * A saved auth is used as is. Otherwise the result is an anonymous user with id 0 and a token
     * that is saved for reuse.
     */
    public UserAuth createAuthInfo() {
        UserAuth userAuth = ActivityFilter.getUserAuth(this.context);
        if (userAuth != null) return userAuth;

        userAuth = new UserAuth();
        userAuth.userId = 0L;
        Context context = this.context;
        long token = VpnUtils.getLong(context, null, "connect_un_unregister_token", 0L);
        // A stored token of 0 or less counts as none, so a new one is computed and saved.
        if (token <= 0L) {
            //未注册用户由android_id生成token并保存
            String androidId = Settings.System.getString(context.getContentResolver(), "android_id");
            // android_id is read as hex. When it is empty, the decimal digits of a generated id
            // are read as hex instead, so "123" becomes 291.
            String hex = TextUtils.isEmpty(androidId) ? String.valueOf(VpnUtils.generateId().longValue()) : androidId;
            try {
                // longValue keeps the low 64 bits, so a hex value above Long.MAX_VALUE wraps, and
                // "ffffffffffffffff" gives -1.
                token = new BigInteger(hex, 16).longValue();
            } catch (Exception e) {
                e.printStackTrace();
                token = VpnUtils.generateId();
            }
            VpnUtils.saveLong(context, null, "connect_un_unregister_token", token);
        }
        userAuth.userToken = token;
        return userAuth;
    }

    /**
     * Returns null without serverConfig or without a current node. Only in manual mode (selectMode
     * 1) is the current node checked against the live list: vipGroup for premium nodes,
     * otherwise the default nodes.
     */
    public final VpnConfig ensureServer(UserAuth userAuth) {
        if (this.serverConfig == null) return null;
        ServerResponse servers = this.serverConfig;
        ConnectionInfo info = this.mCurServer;
        //手动选择模式下，当前节点已不在服务器列表中时，更新或重新选择节点
        if (selectMode == 1 && info != null && info.node != null) {
            // The list is chosen by the node's premium flag. A premium node with no vipGroup
            // leaves nodes null, so found stays false.
            List<ServerNode> nodes = null;
            if (!info.node.vip) {
                nodes = servers.nodes;
            } else if (servers.vipGroup != null) {
                nodes = servers.vipGroup.nodes;
            }

            boolean found = false;
            if (nodes != null) {
                for (ServerNode node : nodes) {
                    // Nodes match by host only. A node whose key or ports changed under the same
                    // host still counts as found and is not refreshed.
                    if (TextUtils.equals(info.node.host, node.host)) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                boolean result = false;
                if (info.node != null) {
                    if (!info.node.vip) {
                        nodes = servers.nodes;
                    } else if (servers.vipGroup != null) {
                        nodes = servers.vipGroup.nodes;
                    } else {
                        nodes = null;
                    }
                    result = VpnUtils.containsCountry(info, nodes);
                }

                // The node is refreshed if containsCountry still finds it, and otherwise a new
                // connection of the same premium kind is picked. Either result is published
                // through setCurrentServer.
                if (result) {
                    info.node = VpnUtils.findBestMatch(info.node, servers);
                } else {
                    info = VpnUtils.getFirstConnection(servers, info.node.vip);
                }
                this.setCurrentServer(info);
            }
        }
        // Auto mode with nothing picked yet takes the first connection of the user's kind (as
        // operation 108 does).
        if (selectMode == 0 && (info == null || info.node == null)) {
            info = VpnUtils.getFirstConnection(servers, ActivityHelper.isVip(context));
            if (info != null) this.setCurrentServer(info);
        }
        // Manual mode with nothing selected reaches here unchanged and returns null, and connect
        // then reports NoConfig.
        if (info == null || info.node == null) {
            return null;
        }
        return this.buildVpnConfig(userAuth);
    }

    /**
     * Requires mCurServer and serverConfig to be non-null. Its defaultConfig supplies DNS and MTU
     * for every node.
     */
    public VpnConfig buildVpnConfig(UserAuth userAuth) {
        ServerNode node = mCurServer.node;
        if (node == null) {
            return null;
        }
        ServerResponse servers = serverConfig;
        VpnConfig config = new VpnConfig();
        // The session name and the PendingIntent are what the system VPN dialog shows and opens.
        // The intent brings MainActivity to the front instead of starting a new copy.
        config.sessionName = this.context.getString(R.string.app_name);
        // 通过这个PendingIntent，来设置跳转到首页
        config.configIntent = PendingIntent.getActivity(this.context, 0,
                new Intent(this.context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                0);

        //设置dns服务器地址
        config.dnsServers.addAll(servers.defaultConfig.dnsServers);

        config.host = mCurServer.node.host;
        config.key = mCurServer.node.key;
        // UDP ports come from VpnUtils by the premium flag, and TCP ports come just below by the
        // same flag.
        config.udpPorts = VpnUtils.getUdpPorts(servers, mCurServer.node.vip);
        // Premium nodes take TCP ports from vipGroup.config and others from defaultConfig. Either
        // one may be null.
        config.tcpPorts = mCurServer.node.vip ? (servers.vipGroup != null && servers.vipGroup.config != null ?
                VpnUtils.toIntArray(servers.vipGroup.config.tcpPorts) : null) :
                (servers.defaultConfig != null ? VpnUtils.toIntArray(servers.defaultConfig.tcpPorts) : null);

        config.mtu = servers.defaultConfig.mtu;
        // The user fields come from createAuthInfo, so an anonymous user sends id 0 with its saved
        // token.
        config.userId = userAuth.userId;
        config.userToken = userAuth.userToken;

        // Apps the user chose to exclude. They are copied into a new list, so the set that
        // SharedPreferences returns, which must not be modified, is never changed by the appends
        // below.
        Set<String> disableAppList = VpnUtils.getPrefs(this.context, "disable_app_list").getStringSet("disable_app_list", null);

        List<String> blacklist = null;
        if (disableAppList != null) {
            blacklist = new ArrayList<>();
            for (String value : disableAppList) {
                blacklist.add(value);
            }
        }

        //不支持bt时，追加配置中的应用列表
        boolean supportBt = mCurServer != null && mCurServer.node != null && mCurServer.node.supportBt;
        // With supportBt false the list is always non-null, even if empty. With supportBt true and
        // no saved choices it stays null.
        if (!supportBt) {
            if (blacklist == null) {
                blacklist = new ArrayList<>();
            }
            JSONArray list = SettingsStore.getInstance().list;
            if (list != null && list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    try {
                        blacklist.add(list.getString(i));
                    } catch (JSONException e) {
                    }
                }
            }
        }

        config.blackList = blacklist;//黑名单
        config.supportBt = mCurServer.node.supportBt;
        config.algo = mCurServer.node.algo;

        Log.e("kkkkkkkkkkkkkk", new StringBuilder(".................vpnConfig..............")
                .append(config.host).toString());
        return config;
    }

    /**
     * Compares by identity (==), not equals, and returns -1 when the listener is absent.
     */
    public final int indexOfListener(VpnListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == listener) return i;
        }
        return -1;
    }

    /**
     * serverConfig is replaced every time, but each list is replaced only by a non-empty result.
     * For example, a response with no premium nodes keeps the old secondaryServers.
     */
    public synchronized void updateServers(ServerResponse response, boolean saveCache) {
        this.serverConfig = response;
        List<ConnectionInfo> freeNodes = VpnUtils.getConnectionInfos(serverConfig, false);
        List<ConnectionInfo> vipNodes = VpnUtils.getConnectionInfos(serverConfig, true);
        if (freeNodes != null && freeNodes.size() > 0) {
            serverCandidates.clear();
            serverCandidates.addAll(freeNodes);
        }
        if (vipNodes != null && vipNodes.size() > 0) {
            secondaryServers.clear();
            secondaryServers.addAll(vipNodes);
        }

        // Written only when saveCache is true and the response is non-null. The cache holds
        // response.toString() in encrypted form.
        if (this.context != null && response != null && saveCache) {
            Context context = this.context;
            String data = response.toString();
            String cacheFile = AdEligibilityChecker.getCachePath(context, "cache_server_1");
            VpnUtils.saveEncrypted(cacheFile, data);
        }
    }


    public void stopVpn(VpnState state) {
        // Cancels first, so a retry callback already in flight in ConnectAttempt sees cancelled
        // and does not start the tunnel again.
        if (this.pingTester != null) {
            this.pingTester.cancelled = true;
            this.pingTester.listener = null;
        }

        // With the tunnel up, the new state is set only if the request succeeds, and a failure
        // leaves state unchanged. With the tunnel down the change is immediate.
        if (SignalService.isConnected()) {
            this.fetchWithCallback(new NoOpRequestCallback() {
                @Override
                public void onSuccess(Object result) {
                    setState(state);
                    handler.post(new NotifyProgressReset());
                    handler.post(new NotifyConnectionCleared());
                }
            });
        } else {
            this.setState(state);
        }
    }

    /**
     * Returns the first server in list order whose host is not in usedServers. Mode 0 accepts any
     * server. Otherwise the country must match, and the region must also match when the current
     * region is non-empty. mCurServer must be non-null.
     */
    public ConnectionInfo findNextServer(boolean vip) {
        ConnectionInfo result = null;
        // The flag picks the list. A premium node retries only premium servers.
        List<ConnectionInfo> data = vip ? this.secondaryServers : this.serverCandidates;
        if (data == null) {
            return null;
        }

        if (mCurServer.node == null) {
            return null;
        }

        if (selectMode == 0) {
            for (ConnectionInfo info : data) {
                // Because startVpn records each tried host, a list holding A, B and C with A
                // current yields B and then C, and then null, which leads to FAIL.
                if (usedServers.get(info.node.host) != null) continue;
                result = info;
                break;
            }
        } else {
            for (ConnectionInfo info : data) {
                if (TextUtils.isEmpty(mCurServer.node.area)) {//指定城市模式
                    if (TextUtils.equals(info.node.countryCode, mCurServer.node.countryCode) && usedServers.get(info.node.host) == null) {
                        result = info;
                        break;
                    }
                } else { //指定地区模式
                    if (TextUtils.equals(info.node.countryCode, mCurServer.node.countryCode) &&
                            TextUtils.equals(info.node.area, mCurServer.node.area) &&
                            usedServers.get(info.node.host) == null) {
                        result = info;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public void fetchWithCallback(final NetworkRequest.RequestCallback callback) {
        // The wrapper posts NotifyConnectResult before forwarding each step. The caller's callback
        // may be null, and onStart also reports true.
        NetworkRequest request = new ConnectRequest();
        request.callback = new NetworkRequest.RequestCallback() {
            @Override
            public void onStart() {
                handler.post(new NotifyConnectResult(true));
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(Object result) {
                handler.post(new NotifyConnectResult(true));
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure() {
                handler.post(new NotifyConnectResult(false));
                if (callback != null) {
                    callback.onFailure();
                }
            }
        };
        request.execute();
    }

    /**
     * Calls listeners on the calling thread at once, unlike the Notify* Runnables, which are
     * posted to the handler.
     */
    public final void setListenersSuspended(boolean suspend) {
        for (VpnListener listener : listeners) {
            listener.onSuspendChanged(suspend);
        }
    }

    /**
     * Posted by startVpn's fast path 160 ms after the tunnel starts. It records traffic and time,
     * saves the last connection in encrypted form, tells listeners and then sets CONNECTED.
     */
    public class OnConnected implements Runnable {
        @Override
        public void run() {
            // Read once at the start, so the saved select_mode is the value at run time.
            int mode = selectMode;

            try {
                rxBytes = TrafficStats.getTotalRxBytes();
                txBytes = TrafficStats.getTotalTxBytes();
            } catch (Exception e) {
            }
            long connectTime = System.currentTimeMillis();

            ActivityFilter.setConnectTime(context, connectTime);
            ActivityFilter.setLastConnected(context, System.currentTimeMillis(), true);

            Context context = VpnManager.this.context;
            ConnectionInfo connection = mCurServer;
            if (connection != null && connection.node != null) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("select_mode", mode);
                    json.put("server", connection.node.toString());
                    String prefsName = null;
                    String key = "vpn_last_connected_info";
                    String value = VpnUtils.encryptPayload(json.toString());
                    VpnUtils.saveString(context, prefsName, key, value);
                } catch (JSONException ignored) {
                }
            }

            // Listeners hear onConnected before setState, so during that callback state still
            // reads as it was, usually CONNECTING.
            for (VpnListener listener : listeners) {
                listener.onConnected(mCurServer);
            }
            setState(VpnState.CONNECTED);
            failCount = 0;
        }
    }

    /**
     * Scheduled by startVpn on the non-fast path. run points the shared pingTester at itself, and
     * onConnectFailed either retries with the next server or stops.
     */
    public class ConnectAttempt implements PingTester.PingListener, Runnable {
        public boolean vip = false;
        public long startTime = 0L;
        public long startRx = 0L;
        public long startTx = 0L;

        /**
         * The traffic baseline is read when startVpn schedules the attempt, not when it runs, so
         * the failure delta includes traffic from the 800 ms delay.
         */
        public ConnectAttempt(boolean vip) {
            this.vip = vip;
            startTime = System.currentTimeMillis();

            long[] stats = SignalHelper.getInstance().getStat();
            if (stats != null && stats.length >= 2) {
                startRx = stats[0];
                startTx = stats[1];
            }
        }

        @Override
        public void onConnectFailed(String reason, int errorCode, String errorMsg) {
            failCount++;

            // The attempt is recorded only when a current node exists. Traffic stays 0 when the
            // helper gives no stats.
            if (mCurServer != null && mCurServer.node != null) {
                long totalRx = 0L;
                long totalTx = 0L;
                long[] stats = SignalHelper.getInstance().getStat();
                if (stats != null && stats.length >= 2) {
                    // This is the traffic since the baseline. For example, startRx 1000 and
                    // stats[0] 5000 give 4000.
                    totalRx = stats[0] - startRx;
                    totalTx = stats[1] - startTx;
                }

                AdTimer adTimer = AdTimer.getInstance();
                String host = mCurServer.node.host;
                adTimer.recordAttempt(host, startTime, System.currentTimeMillis(), totalRx, totalTx, "failed", failCount);
            }

            // Any exception from findNextServer, such as a null mCurServer, is treated as no
            // server left.
            ConnectionInfo next = null;
            try {
                next = findNextServer(vip);
            } catch (Exception e) {
            }
            // No server is left, so the tunnel stops with FAIL. Unless the reason is
            // "conn_cancel", the saved connect state in ActivityFilter is also cleared.
            if (next == null) {
                stopVpn(VpnState.FAIL);

                handler.post(new NotifyConnectFailed());
                if (!TextUtils.equals(reason, "conn_cancel")) {
                    Context context = VpnManager.this.context;
                    Map<String, String> params = VpnHelper.buildCommonParams(context);
                    params.put("connect_time_out",
                            String.valueOf(false));
                    ActivityFilter.clearConnectState(context);
                }
            } else {
                // Assigned directly, so both notifications are posted by hand. The retry waits for
                // a ConnectRequest to succeed and runs only if stopVpn has not cancelled in the
                // meantime.
                mCurServer = next;
                handler.post(new NotifyServerChanged());
                handler.post(new NotifyServerSelected());
                fetchWithCallback(new NoOpRequestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        ItemRegistry.getInstance();
                        if (!ItemRegistry.initialized && !pingTester.cancelled) {
                            VpnConfig config = buildVpnConfig(createAuthInfo());
                            // The new startVpn records the new host and schedules a fresh
                            // ConnectAttempt for it, keeping the fastConnect value from the last
                            // connect.
                            startVpn(config);
                        }
                    }
                });
            }
        }

        @Override
        public void run() {
            // Normally created in the constructor. This only covers a null tester.
            if (pingTester == null) {
                pingTester = new PingTester(VpnManager.this.context);
            }

            PingTester tester = pingTester;
            try {
                // Cleared first, so a failed load below cannot leave URLs from an earlier attempt.
                // Failing that, the list becomes empty and the attempt fails right away.
                tester.pingUrls = null;
                JSONObject object = tester.loadConfig();
                tester.pingUrls = (object == null ? SettingsStore.getInstance().json : object).getJSONArray("ping_url");
            } catch (Exception e) {
                e.printStackTrace();
                tester.pingUrls = new JSONArray();
            }

            // Results and pending requests are reset for every attempt, because the tester is
            // shared between attempts.
            tester.listener = this;
            if (tester.results == null) {
                tester.results = new HashMap<>();
            }
            tester.results.clear();
            if (tester.requests == null) {
                tester.requests = new HashMap<>();
            }
            tester.requests.clear();
            tester.finished = false;

            JSONArray urls = tester.pingUrls;
            // With no URLs the failure is reported synchronously, on the handler thread, before
            // any request is made.
            if (urls == null || urls.length() <= 0) {
                if (tester.listener != null) {
                    tester.listener.onConnectFailed("conn_fail", -1, "servers is null");
                    return;
                }
            }

            //依次检测各地址，直到有结果为止
            int index = 0;
            while (index < tester.pingUrls.length()) {
                try {
                    String url = tester.pingUrls.getString(index);
                    NetworkRequest request = tester.new PingRequest(url);
                    request.callback = new PingCallback(tester, url);
                    request.execute();
                    // The loop stops early only if a callback has already set finished by the time
                    // execute returns.
                    if (tester.finished) {
                        break;
                    }
                    index++;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (tester.listener != null) {
                        tester.listener.onConnectFailed("conn_fail", -1, null);
                    }
                    break;
                }
            }
        }
    }

    public class NotifyUnsupported implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onUnsupported();
            }
        }
    }

    /**
     * Carries the request outcome. fetchWithCallback passes true for start and success and false
     * for failure.
     */
    public class NotifyConnectResult implements Runnable {
        public boolean success = true;

        public NotifyConnectResult(boolean success) {
            this.success = success;
        }

        public void run() {
            for (VpnListener listener : listeners) {
                listener.onConnectResult(success);
            }
        }
    }

    /**
     * Sets the saved connect time to -1 before listeners run, so listeners see it as cleared.
     */
    public class NotifyDisconnected implements Runnable {
        public void run() {
            ActivityFilter.setConnectTime(context, -1L);

            for (VpnListener listener : listeners) {
                listener.onDisconnected();
            }
        }
    }

    public class NotifyConnecting implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onConnecting();
            }
        }
    }

    public class NotifyStopping implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onStopping();
            }
        }
    }

    public class NotifyConnectFailed implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onConnectFailed();
            }

            Map<String, String> params = new HashMap<>();
            params.put("conn", "fail");

        }
    }

    /**
     * Reads mCurServer when it runs, not when it was posted.
     */
    public class NotifyServerChanged implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onServerChanged(mCurServer);
            }
        }
    }

    /**
     * After the listeners, sends an app-wide broadcast with no extras. Receivers read state
     * themselves, and send errors are ignored.
     */
    public class NotifyStatusChanged implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onStateChanged(state);
            }

            try {
                if (context != null) {
                    Intent intent = new Intent("com.veltazo.thunder.vpn_status_change");
                    context.sendBroadcast(intent);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * stopVpn posts this right after NotifyProgressReset, so the connect time is set to -1 twice.
     */
    public class NotifyConnectionCleared implements Runnable {
        public void run() {
            ActivityFilter.setConnectTime(context, -1L);

            for (VpnListener listener : listeners) {
                listener.onConnectionCleared();
            }
        }
    }

    public class NotifyPermissionRequired implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onPermissionRequired();
            }
        }
    }

    public class NotifyConnectPending implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onConnectPending();
            }
        }
    }

    public class NotifyNoConfig implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onNoConfig();
            }
        }
    }

    public class NotifyBlocked implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onBlocked();
            }
        }
    }

    /**
     * Posted by ConnectAttempt after it switches servers, after NotifyServerChanged. It reads
     * mCurServer at run time.
     */
    public class NotifyServerSelected implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onServerSelected(mCurServer);
            }
        }
    }

    public class NotifyConnectConfirm implements Runnable {
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onConnectConfirm();
            }
        }
    }

    public class NotifyProgressReset implements Runnable {
        public void run() {
            ActivityFilter.setConnectTime(context, -1L);

            for (VpnListener listener : listeners) {
                listener.onProgressReset();
            }
        }
    }

    /**
     * Leaves onStart and onFailure empty, so subclasses supply only onSuccess.
     */
    public abstract class NoOpRequestCallback implements NetworkRequest.RequestCallback {
        @Override
        public void onStart() {
        }

        @Override
        public void onFailure() {
        }
    }

}
