/*
 * Plays the Android host's role in the VPN path under Robolectric. It grants consent, runs the
 * services the app queues, and adds a `VpnService.Builder` shadow whose `establish` returns a
 * descriptor backed by a real FIFO. Started services are kept one per class in `running`, so
 * repeat starts go to the same instance until it stops itself. `tunnel` and `handedOut` keep what
 * `establish` produced for tests to write into. `idleUntil` lets tests wait for work on other
 * threads. `reset` stops the engine, destroys the services and clears the process-wide singletons,
 * because static state outlives a single test.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.ad.AdTimer;
import app.data.store.SettingsStore;
import app.vpn.manager.VpnManager;

/**
 * The host's part of the VPN under Robolectric, which records a started service without running
 * it and whose VpnService.Builder can't take String addresses or establish a tunnel on the JVM.
 * The app's code stays as it is; tests (and the start command) do what Android would:
 * <ul>
 * <li>{@link #grantConsent()}: the user allowed the VPN (VpnService.prepare answers null).</li>
 * <li>{@link #runStartedServices()}: runs every service the app started since the last call
 * (create + onStartCommand), reusing a running instance of the same class as Android does.</li>
 * <li>{@link ShadowBuilder}: register with {@code @Config(shadows = VpnHost.ShadowBuilder.class)}.
 * The Builder's String overloads go through its InetAddress ones, excluded apps must be installed
 * (as on a device), and establish() hands back a real descriptor: one end of a FIFO, which the
 * engine owns once detached. {@link #tunnel} is the last one, with the Builder's config.</li>
 * <li>{@link #idleUntil}: runs the main looper until a condition holds (engine and requests run
 * on their own threads).</li>
 * <li>{@link #reset()}: in {@code @After}: stops the tunnel and forgets services and the
 * process-wide singletons the connect path keeps (the sandbox outlives a test).</li>
 * </ul>
 */
public final class VpnHost {
    /** The last tunnel established: what the app configured and the FIFO behind the fd. */
    public static volatile Tunnel tunnel;

    /**
     * One controller per service class, as Android keeps one instance per service; it is emptied
     * only by `reset`.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** Descriptors handed to the engine: kept so the JVM never closes them behind its back. */
    private static final List<ParcelFileDescriptor> handedOut = new ArrayList<>();
    /**
     * Grows across all calls, so every `onStartCommand` gets a new start id.
     */
    private static int startId;

    private VpnHost() {
    }

    public static final class Tunnel {
        public final VpnConfig config;
        public final File fifo;

        Tunnel(VpnConfig config, File fifo) {
            this.config = config;
            this.fifo = fifo;
        }

        /** Puts a packet into the tunnel, as an app sending through the VPN would. */
        public void send(byte[] packet) throws IOException {
            // The process already holds the FIFO open read-write through the established
            // descriptor, so this open finds a reader and does not block; each packet opens and
            // closes the FIFO.
            try (FileOutputStream out = new FileOutputStream(fifo)) {
                out.write(packet);
            }
        }
    }

    public static void grantConsent() {
        // A null result from `prepare` means no consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
    }

    /** Runs the services the app started since the last call; returns them in start order. */
    public static List<Service> runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> started = new ArrayList<>();
        Intent intent;
        // Drains the queue of started intents, including any that services started during this
        // loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = controllerFor(intent);
            controller.startCommand(0, ++startId);
            started.add(controller.get());
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controllerFor(Intent intent) {
        Class<? extends Service> cls;
        try {
            // The class comes from the intent's component, so an intent without a component can't
            // be run here.
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = running.get(cls);
        // A service that called `stopSelf` is destroyed and replaced with a fresh one, which is
        // built and created below.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy(); // Android destroys a service that stopped itself
            controller = null;
        }
        if (controller == null) {
            // `create` runs only when the controller is built, so a reused instance gets only
            // `onStartCommand`.
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        return controller;
    }

    /** Idles the main looper (without moving its clock) until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The timeout is wall-clock time, because the work being waited on runs on other threads.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is tested before the deadline, so a condition met on the last pass
            // still returns true; an interrupt returns false.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void reset() {
        // The engine is stopped first, then given up to 5 s to finish disconnecting before its
        // services are destroyed.
        SignalHelper.getInstance().stopVpn();
        idleUntil(() -> !SignalHelper.getInstance().isConnecting() && !SignalService.isConnected(), 5000);
        for (ServiceController<? extends Service> controller : running.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        running.clear();
        tunnel = null;
        // These static fields are cleared so the next test builds new instances from its own
        // settings.
        SignalService._instance = null;
        SignalHelper.getInstance()._vpnConfig = null;
        VpnManager.instance = null;
        SettingsStore.instance = null;
        ReflectionHelpers.setStaticField(AdTimer.class, "instance", null);
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // `getByName` parses a numeric literal without a lookup; a host name here would be
            // resolved through DNS.
            return real.addAddress(numeric(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return real.addRoute(numeric(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return real.addDnsServer(numeric(address));
        }

        /** As on a device: only an installed package can be allowed or kept out. */
        @Implementation
        protected void verifyApp(String packageName) throws android.content.pm.PackageManager.NameNotFoundException {
            // Throws `NameNotFoundException` for a package that is not installed, just as the
            // platform check does.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
            // Copies the builder's collected addresses and routes into its config, so
            // `tunnel.config` shows everything the app set.
            VpnConfig config = ReflectionHelpers.getField(real, "mConfig");
            config.addresses = ReflectionHelpers.getField(real, "mAddresses");
            config.routes = ReflectionHelpers.getField(real, "mRoutes");
            // A temp file only reserves a unique name: it is deleted so that `mkfifo` can create
            // the FIFO at that path.
            File fifo = File.createTempFile("tun", ".fifo");
            fifo.delete();
            fifo.deleteOnExit();
            // Needs the `mkfifo` command on the host; a nonzero exit becomes an IOException.
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                throw new IOException("mkfifo failed");
            }
            // Resolves symbolic links so the path matches the link targets under `/proc/self/fd`
            // in `fdOf`.
            fifo = fifo.toPath().toRealPath().toFile();
            // Opened read-write, so the open neither blocks nor waits for a peer.
            ParcelFileDescriptor end = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            final int fd = fdOf(fifo);
            synchronized (handedOut) {
                handedOut.add(end);
            }
            tunnel = new Tunnel(config, fifo);
            // The app detaches it and gives it to the engine, which closes it when it stops.
            return new ParcelFileDescriptor(end) {
                private boolean detached;

                @Override
                public int detachFd() {
                    // Once detached, `close` does nothing: the engine owns that number and closes
                    // it itself.
                    detached = true;
                    return fd;
                }

                @Override
                public int getFd() {
                    return fd;
                }

                @Override
                public void close() throws IOException {
                    if (!detached) super.close();
                }
            };
        }

        private static InetAddress numeric(String address) {
            try {
                return InetAddress.getByName(address);
            } catch (IOException e) {
                throw new IllegalArgumentException("Bad address: " + address, e);
            }
        }

        /** The number of the one descriptor this process has open on the file. */
        private static int fdOf(File file) throws IOException {
            // Linux only: each entry is a link from a descriptor number to the opened file.
            File[] fds = new File("/proc/self/fd").listFiles();
            // A missing listing is treated as empty, which ends in the IOException below.
            for (File fd : fds == null ? new File[0] : fds) {
                try {
                    // The first entry whose target equals the FIFO's path is returned.
                    if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getPath())) {
                        return Integer.parseInt(fd.getName());
                    }
                } catch (IOException | NumberFormatException ignored) {
                    // closed meanwhile, or not a file
                }
            }
            throw new IOException("no descriptor for " + file);
        }
    }
}
