/*
 * Base application that installs MultiDex, initializes the image loader and ActivityFilter, and
 * counts started activities to tell when the app returns to or leaves the foreground. onCreate
 * saves the existing uncaught-exception handler before installing crashHandler, which swallows one
 * Google Play services error and passes everything else to the saved handler. When the started
 * count rises from zero, MainActivity gets an ad check unless the launch is still pending; when it
 * falls to zero, the subclass's onLastActivityStopped runs.
 */
package app.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.garvira.skappmaster.fastvpn.activity.MainActivity;
import com.garvira.skappmaster.fastvpn.app.AppContext;

import app.ad.ActivityFilter;

public abstract class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped, so zero means no
     * activity is visible.
     */
    public int startedCount;

    /**
     * Set in onCreate and cleared on the first activity start, so the cold launch skips the ad
     * check.
     */
    public boolean launchPending;

    /**
     * Only the top stack frame is checked; the exception is dropped just when that frame is in
     * Play services and the message has that text.
     */
    public static Thread.UncaughtExceptionHandler defaultHandler = null;

    //重新设置默认crash处理程序
    public static Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable ex) {
            //如果是 Results have already been set 错误，则拦截不处理，否则交给之前的处理程序处理
            String stack = null;
            if(ex != null && ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
                stack = ex.getStackTrace()[0].toString();
            }
            if (!TextUtils.isEmpty(stack)) {
                if (stack.contains("com.google.android.gms")) {
                    String message = ex.getMessage();
                    if (message != null && message.contains("Results have already been set")) {
                        return;
                    }
                }
            }
            // With no saved handler, the exception goes nowhere.
            if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
        }
    };

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // A failing MultiDex install is ignored.
            MultiDex.install(this);
        } catch (Exception e) {
        }
    }

    public final void setupServices() {
        setupImageLoader();
        ActivityFilter.init(this);
    }

    public final void setupImageLoader() {
        DisplayImageOptions config;
        try {
           config = new DisplayImageOptions.Builder()
                   .cacheInMemory(true)
                   .cacheOnDisk(true)
                   .build();
        } catch (Exception e) {

           // Fallback if the builder throws: memory cache only.
           config = new DisplayImageOptions.Builder()
                   .cacheInMemory(true)
                   .build();
        }

        ImageLoader.getInstance().init(
                new ImageLoaderConfiguration.Builder(this)
                        .diskCacheSize(10 * 1024 * 1024) // 10 MB
                        .defaultDisplayImageOptions(config).build()
        );
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: launch gives pending true and count 0, so no check; going home drops the count
        // to 0; reopening MainActivity runs the check. The cast requires the subclass to be
        // AppContext.
        if (startedCount == 0) {
            if (!launchPending && activity instanceof MainActivity) {
                ((AppContext) this).checkActivityAd(activity);
            }
        }
        startedCount++;
        launchPending = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement, so the callback fires on the exact stop that reaches zero.
        if (--startedCount == 0) {
            onLastActivityStopped(activity);
        }
    }

    public abstract void onLastActivityStopped(Activity activity);

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be read before the handler is replaced, or crashHandler would delegate to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        startedCount = 0;
        launchPending = true;
        setupServices();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        unregisterActivityLifecycleCallbacks(this);
        super.onTerminate();
    }
}
