package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Offers newer releases on Home while idle says Home is idle. */
public final class AutoUpdateCheck {
    private static final long FIRST_MS = 30_000, RETRY_MS = 60_000, EVERY_MS = 6 * 3_600_000L;
    private final Activity activity;
    private final BooleanSupplier idle;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable check = this::check;
    private long due = SystemClock.uptimeMillis() + FIRST_MS;
    private boolean resumed;
    private AlertDialog offer;

    public AutoUpdateCheck(Activity activity, BooleanSupplier idle) {
        this.activity = activity;
        this.idle = idle;
    }

    public void resume() {
        resumed = true;
        main.removeCallbacks(check);
        main.postAtTime(check, Math.max(due, SystemClock.uptimeMillis()));
    }

    public void pause() {
        resumed = false;
        main.removeCallbacks(check);
    }

    public void dismissOffer() {
        if (offer != null) offer.dismiss();
        offer = null;
    }

    public void close() {
        pause();
        dismissOffer();
        worker.shutdownNow();
    }

    private void check() {
        if (!resumed || activity.isFinishing()) return;
        // A busy Home is asked again a minute later; the channels are only read while it is idle.
        if (!idle.getAsBoolean() || offer != null && offer.isShowing()) { again(RETRY_MS); return; }
        again(EVERY_MS);
        worker.execute(() -> {
            List<String> newer = newer();
            main.post(() -> {
                if (newer.isEmpty() || !resumed || activity.isDestroyed() || !idle.getAsBoolean()) return;
                offer = new AlertDialog.Builder(activity)
                        .setTitle(localize("Доступно обновление", "Доступне оновлення", "Update available"))
                        .setMessage(String.join("\n", newer))
                        .setNegativeButton(localize("ПОЗЖЕ", "ПІЗНІШЕ", "LATER"), null)
                        .setPositiveButton(localize("ОТКРЫТЬ ОБНОВЛЕНИЯ", "ВІДКРИТИ ОНОВЛЕННЯ", "OPEN UPDATES"),
                                (dialog, which) -> activity.startActivity(new Intent(activity, UpdateActivity.class)))
                        .show();
            });
        });
    }

    private void again(long delay) {
        due = SystemClock.uptimeMillis() + delay;
        main.postAtTime(check, due);
    }

    /** Installed apps with a newer signed release, as UpdateActivity would offer them. */
    private List<String> newer() {
        List<String> found = new ArrayList<>();
        String profile = RemotePanelActions.profile();
        try {
            // Home's channel installs only on the Ugoos 14 edition (UgoosUpdateEnvironment).
            if (LauncherDeviceRules.ugoos14(profile)) add(found, "ORBITEL Home", UpdateClient.fetchHome(activity).require("home"));
        } catch (Exception error) { Log.w("TZ-RTG2-UPDATE", "Home channel check failed", error); }
        try {
            UpdateManifest manifest = UpdateClient.fetch(activity);
            add(found, "STESH", manifest.require("stesh"));
            if (ComponentPolicy.allowed(profile, "info.syvolix.g2svision"))
                add(found, "G2 AI VISION", manifest.require("vision"));
        } catch (Exception error) { Log.w("TZ-RTG2-UPDATE", "Update channel check failed", error); }
        return found;
    }

    private void add(List<String> found, String name, UpdateManifest.AppRelease release) {
        long installed = UpdateClient.installedVersionCode(activity, release.packageName);
        if (installed > 0 && release.isUpdateFor(installed)) found.add(name + " " + release.versionName);
    }

    private String localize(String ru, String uk, String en) {
        String language = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return "uk".equals(language) ? uk : "ru".equals(language) ? ru : en;
    }
}
