/*
 * VpnService that, on its first start command, runs one worker thread that builds the tun
 * interface from SignalHelper's config and hands its descriptor to native connect. When the thread
 * ends, it posts close to the main-thread handler, which disconnects and stops the service. The
 * static _instance lets other code reach the running service, and isConnected treats a live worker
 * thread as an active session.
 */
package com.veltazo.lib;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.veltazo.lib.model.VpnConfig;

public class SignalService extends VpnService {
    public static String TAG = SignalService.class.getSimpleName();

    /**
     * Set in onCreate and cleared in close.
     */
    public static SignalService _instance = null;
    public static SignalService getInstance() {
        return _instance;
    }

    public static boolean isConnected() {
        SignalService service = _instance;
        // Reads _instance once into a local, so a concurrent close that nulls it cannot fail
        // between the check and the use.
        Thread thread = (service != null) ? service._thread : null;
        return (thread != null && thread.isAlive());
    }


    public Handler _handler = null;
    public VpnThread _thread = null;



    public void close() {

        // The guard makes close run once: close calls stopSelf, which leads to onDestroy calling
        // close again, and that second call finds _instance null.
        if(_instance!= null) {
            SignalHelper.getInstance().disconnect();
            _instance = null;
            stopSelf();
        }

    }


    @Override
    public void onCreate() {

        _instance = this;
        // The Handler is bound to the thread running onCreate, so the worker's cleanup runs there.
        _handler = new Handler();
        _thread = null;
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        close();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        close();
        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands while a thread exists do not open a second tunnel; _thread is
        // reset only by the posted cleanup.
        if(_thread == null) {
            _thread = new VpnThread();
            _thread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public class VpnThread extends Thread {
        private VpnThread() {}

        private void loop() {
            // If consent has been revoked, loop returns at once, and run still posts close, so the
            // service stops.
            if (VpnService.prepare(SignalService.this) != null) {
                return;
            }
            VpnConfig config = SignalHelper.getInstance().getVpnConfig();
            // A service started without a prior startVpn has no config and takes the same stop
            // path.
            if(config == null) return;


            Builder builder = new Builder();
            builder.setConfigureIntent(config.configIntent);

            builder.setMtu(config.mtu);


            // 创建TUN虚拟网卡
            builder.setSession(config.sessionName);


            builder.addAddress("172.16.0.1", 24);
            builder.addRoute("0.0.0.0", 0);
            if(config.dnsServers != null)
            {
                for(String dns:config.dnsServers) {
                    builder.addDnsServer(dns);
                }

            }

            // addDisallowedApplication needs API 21. Each app is tried separately, so an unknown
            // package does not stop the rest.
            if(config.blackList != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for(String app:config.blackList) {
                    try {
                        builder.addDisallowedApplication(app);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }


            // Any exception from establish or connect is caught here, so run still reaches its
            // cleanup post.
            try {
            // 创建tun虚拟网卡对应的文件描述符
            ParcelFileDescriptor vpnFD = builder.establish();


            Log.e("kkkkkkkkkkkk","............connect..........connect.................");
            // detachFd hands ownership of the descriptor to native code, so the later close on
            // vpnFD does not close the tunnel itself.
            SignalHelper.getInstance().connect(vpnFD.detachFd(), config.host,
                        config.udpPorts, config.tcpPorts,
                        config.userId,
                        config.userToken,
                    config.key,
                        config.supportBt,
                    config.algo);
            Log.e("kkkkkkkkkkkk","............connect..........connect.................");
                vpnFD.close();

            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        @Override
        public void run() {
            loop();

            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing _thread before close lets a later start command launch a new
                    // worker.
                    _thread = null;
                    close();
                }
            });

        }
    }

}
