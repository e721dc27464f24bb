/*
 * Sets up process-wide behaviour. At startup it applies the app language and starts two background
 * threads: a one-time updater cleanup, and a screensaver-default migration that runs only on a
 * trusted device where this package resolves as the default home. It trims the image cache under
 * memory pressure. For each created activity it applies the language and finishes any activity
 * other than MainActivity on an untrusted device.
 */
package info.syvolix.home;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import info.syvolix.g2modifier.DeviceGuard;
import info.syvolix.g2modifier.DreamControl;
import info.syvolix.g2modifier.UpdaterStorage;

public final class HomeApplication extends Application {
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Trims the cache at TRIM_MEMORY_BACKGROUND and at every more severe level.
        if (level >= TRIM_MEMORY_BACKGROUND) ImageCache.get(this).trimMemory();
    }

    @Override public void onCreate() {
        super.onCreate();
        HomeLanguage.apply(this);
        // Runs on its own thread so the cleanup does not delay application start.
        new Thread(() -> UpdaterStorage.cleanOnce(this), "home-updater-cleanup").start();
        new Thread(() -> {
            try {
                if (!DeviceGuard.isTrusted(this)) return;
                Intent home = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME);
                ResolveInfo resolved =
                        getPackageManager().resolveActivity(home,
                                PackageManager.MATCH_DEFAULT_ONLY);
                // Migration is skipped when no home activity resolves or when another package is
                // the default home.
                if (resolved == null || resolved.activityInfo == null ||
                        !getPackageName().equals(resolved.activityInfo.packageName)) return;
                int minutes = SaverPolicy.delay(getSharedPreferences("home-saver", MODE_PRIVATE)
                        .getInt("delay", 300));
                DreamControl.migrateLegacyDefault(this, minutes);
            } catch (Exception failure) {
                Log.w("HomeDream", "Screensaver migration deferred", failure);
            }
        }, "home-dream-migration").start();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                HomeLanguage.apply(activity);
                // MainActivity is exempt from this guard.
                if (!(activity instanceof MainActivity) &&
                        !DeviceGuard.isTrusted(activity)) activity.finish();
            }
            @Override public void onActivityDestroyed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
        });
    }
}
