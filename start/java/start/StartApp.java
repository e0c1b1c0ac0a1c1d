package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import standin.api.ApiServer;
import testsupport.ApiStandIn;
import testsupport.VpnHost;

/**
 * The start command (mvn -B -Pstart test): runs the app in Robolectric, its host here. The
 * manifest's Application (AppContext) is up; the API stand-in is started on loopback and the app's
 * own setting points at it; then the manifest's launcher activity starts and every screen the app
 * opens follows, as Android would open it. The host's part only: services the app starts are run,
 * time passes. A PNG of each screen reached is saved under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VpnHost.ShadowBuilder.class)
public class StartApp {
    /**
     * The walk ends after four screens even if the app keeps opening more.
     */
    private static final int MAX_SCREENS = 4;
    private static final long WAIT_PER_SCREEN_MS = 8000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer api = ApiStandIn.start(app);
        // The output folder can be changed with the `start.out` system property.
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // Resolves the activity that handles MAIN/LAUNCHER in the app's own package, as a home
            // screen would.
            ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, launcher.activityInfo.name);
            ActivityController<? extends Activity> previous = null;
            for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
                ActivityController<? extends Activity> current = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                // Android's order: the old screen pauses, the new one starts and resumes, then the
                // old one stops and is destroyed only if it is finishing.
                if (previous != null) {
                    previous.pause();
                }
                current.setup();
                if (previous != null) {
                    previous.stop();
                    if (previous.get().isFinishing()) previous.destroy();
                }
                // Half a second of looper time lets the first frame settle before the capture.
                pass(500);
                // The file name holds the two-digit screen number and class, so a first splash
                // screen is saved as "01-SplashActivity.png".
                File png = new File(out, String.format("%02d-%s.png", screen, current.get().getClass().getSimpleName()));
                save(current.get(), png);
                previous = current;
                intent = nextScreen();
                if (intent == null) {
                    // Overwrites the same file after up to 8 s more of waiting, so the last screen
                    // is captured in its settled state.
                    save(current.get(), png); // the last screen again, once the app has settled
                }
            }
        } finally {
            api.stop();
        }
    }

    /** Waits (host time and real time) until the app opens another of its screens. */
    private static Intent nextScreen() {
        // At most 80 steps of 100 ms each; every step consumes one started-activity intent.
        for (long waited = 0; waited < WAIT_PER_SCREEN_MS; waited += 100) {
            pass(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Starts aimed at other packages, or without a component, are skipped and lost.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return next;
            }
        }
        return null;
    }

    /** Lets time pass: the main looper's clock, the app's own threads, and started services. */
    private static void pass(long ms) {
        // Each 50 ms slice runs queued services, moves the looper clock 50 ms and sleeps 10 ms, so
        // `pass(100)` gives 100 ms of looper time for about 20 ms of real time.
        for (long t = 0; t < ms; t += 50) {
            VpnHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void save(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view's size is its laid-out size, so the screen has to be drawn before it is
        // saved.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("start: " + activity.getClass().getName() + " -> " + png);
    }
}
