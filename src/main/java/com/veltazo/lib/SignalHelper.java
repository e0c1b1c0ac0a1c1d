/*
 * Java side of a native VPN channel: a lazily created singleton that stores the session's
 * VpnConfig and exposes the native connect, disconnect, protocol, port, statistics and ping calls.
 * startVpn must run first, because it stores the config that the service's worker thread later
 * reads through getVpnConfig before it passes the tunnel descriptor to connect. testPing turns a
 * list of Ping targets into parallel arrays for the native probe and writes the delays back.
 */
package com.veltazo.lib;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.veltazo.lib.model.Ping;
import com.veltazo.lib.model.VpnConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignalHelper {
    public static String TAG = SignalHelper.class.getSimpleName();

    /**
     * Set by every startVpn call and read by SignalService's worker thread; stays null until the
     * first startVpn.
     */
    public VpnConfig _vpnConfig = null;


    static {
        // Runs in the static initializer, so the library is bound before any native method of this
        // class can be called; a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("channel");
    }

    /**
     * SignalService calls this from its worker thread and reports connected only while that thread
     * is alive, so the thread's lifetime marks the session.
     */
    public native void connect( int fd,String host,
                                 int[] udpPorts,
                                 int[] tcpPorts,
                                 long userId,
                                 long userToken,
                                 String key,
                                 boolean supportMultiProtocols,
                                 int algoIndex);

    public native void disconnect();

    public native boolean isConnecting();

    public native void setRandomPort(int themePort, int min, int max, int delta);

    public native void setProto(boolean tcp, boolean udp);

    public native long[] getStat();

    /**
     * The native side writes results into pingResultArray, which testPing sizes to one slot per
     * entry of hostArray.
     */
    private native void sendPing(int timeOutMS, String[] hostArray, String[] keyArray, int[] portArray, int[] pingResultArray);

    public static SignalHelper getInstance() {
        // Locking on the class makes concurrent first calls create only one instance.
        synchronized (SignalHelper.class) {
            if (_instance == null) {
                _instance = new SignalHelper();
            }
        }
        return _instance;
    }

    public static SignalHelper _instance = null;

    // Keeps the given socket outside the VPN tunnel.
    private void protectFd(int fd) {
        if(SignalService.getInstance() != null) {
            SignalService.getInstance().protect(fd);
        }
    }

    public Map<Integer, Integer> checkPort(String host, int minPort, int maxPort) {

        //TODO:还未实现
        return new HashMap<>();
    }


    /*
    ** 启动vpn
     */

    public Intent startVpn(Context context, VpnConfig vpnConfig) {
        _vpnConfig = vpnConfig;
        // A non-null result is the consent intent; the caller must show it and call startVpn again
        // after approval. A null result means consent is already granted, so the service is
        // started.
        Intent i = VpnService.prepare(context);
        if (i != null) {
            return i;
        }
        context.startService(new Intent(context, SignalService.class));
        return null;

    }

    /**
     * Same flow as above, but it starts the given service class, such as a subclass of
     * SignalService.
     */
    public Intent startVpn(Context context, VpnConfig vpnConfig,Class service) {
        _vpnConfig = vpnConfig;
        Intent i = VpnService.prepare(context);
        if (i != null) {
            return i;
        }
        context.startService(new Intent(context, service));
        return null;

    }



    /*
    ** 停止vpn
     */
    public void stopVpn() {
        // Only ends the native session; the service stops itself once its worker thread returns
        // and posts close.
        disconnect();
    }


    public VpnConfig getVpnConfig() {

        return _vpnConfig;
    }

    public void testPing(List<Ping> pingList, int[] ports, int timeOut) {
        Log.e("kkkkkkkkkkk", ".........list..........." + pingList);
        // A null or empty list or port array returns before any native call, leaving every
        // pingDelay unchanged.
        if (pingList == null || pingList.size() == 0) {
            return;
        }
        if (ports == null || ports.length == 0) {
            return;
        }

        String[] addressArray = new String[pingList.size()];
        String[] keyArray = new String[pingList.size()];
        // The arrays are parallel to pingList by index. timeOut is in seconds and is passed on in
        // milliseconds, so 3 becomes 3000.
        int[] delayArray = new int[pingList.size()];
        for (int i = 0; i < addressArray.length; i++) {
            addressArray[i] = pingList.get(i).address;
            keyArray[i] = pingList.get(i).key;
        }
        // This blocks in native code.
        sendPing(timeOut * 1000, addressArray, keyArray, ports, delayArray);

        // Every entry is overwritten, so any slot the native code leaves unset reads as 0 rather
        // than INVALID_PING.
        for (int i = 0; i < pingList.size(); i++) {
            pingList.get(i).pingDelay = delayArray[i];
        }

    }
}
