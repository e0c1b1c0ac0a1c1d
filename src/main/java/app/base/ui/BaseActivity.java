/*
 * Common superclass for the screens. onCreate sets context before the framework's onCreate, so
 * code reached from there already sees it. onPostCreate runs after the subclass has built its
 * views; it calls the start-up hook when the subclass allows background work, then checkPurchase.
 * onDestroy marks the screen destroyed and clears everything posted to handler, so delayed work
 * does not run on a dead activity.
 */
package app.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.view.Toolbar;

/**
 * Base of the app's screens. context is the activity itself, handler runs on the main thread and
 * destroyed is set in onDestroy. The start-up hooks run once, after the subclass's onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    public Context context;
    public Handler handler = new Handler(Looper.getMainLooper());
    public boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that anything triggered during it can use context.
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Off by default; a subclass opts in by overriding allowsBackgroundWork.
        if (allowsBackgroundWork()) {
            onStartupTasks();
        }
        checkPurchase();
    }

    /**
     * Wires the custom toolbar's back icon to finish() when the screen uses the toolbar.
     */
    public void setupViews() {
        View view = findViewById(R.id.toolbar);
        // Screens without the custom Toolbar, or whose usesToolbar returns false, get no back
        // handling here.
        if (usesToolbar() && view instanceof Toolbar) {
            ((Toolbar) view).setOnTabClicklistener(new Toolbar.OnTabClickListener() {
                public void onBackClicked() {
                    finish();
                }

                public void onMenuClicked() {
                }
            });
        }
    }

    /** Start-up work (checks, background tasks); runs once when allowsBackgroundWork() is true. */
    public void onStartupTasks() {
    }

    public boolean allowsBackgroundWork() {
        return false;
    }

    public boolean usesToolbar() {
        return true;
    }

    /** Runs once after creation; screens reached from a purchase reload what it changed. */
    public void checkPurchase() {
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // A null token removes every pending callback and message.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
