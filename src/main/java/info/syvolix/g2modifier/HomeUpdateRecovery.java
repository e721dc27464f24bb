/*
 * Puts back accessibility services and overlay grants after an app update, driven by a record in
 * the home-update-recovery preferences. restoreIfNeeded checks the record's age and version
 * readiness on the caller's thread, then does the work on one background thread guarded by
 * RUNNING. Services are restored at most once per record through the servicesRestored flag, while
 * the overlay step runs on every pass. A failure is only logged and the record is left in place,
 * so a later call retries.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * After Home's own update (recorded by VerifiedApkInstaller), Home's resume puts back the key
 * services and overlay grants the update dropped: only within the hour after the record, only
 * once the recorded version is the installed one, and once.
 */
public final class HomeUpdateRecovery {
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private HomeUpdateRecovery() {}

    public static void restoreIfNeeded(Context context) {
        SharedPreferences recovery = context.getSharedPreferences("home-update-recovery", Context.MODE_PRIVATE);
        long savedAt = recovery.getLong("savedAt", 0);
        // Zero is the default when there is no record, so there is nothing to do.
        if (savedAt == 0) return;
        long now = System.currentTimeMillis();
        // A record older than the hour, or from a clock that went back, is dropped unused.
        if (now < savedAt || now - savedAt > 3_600_000L) { recovery.edit().clear().apply(); return; }
        long installedVersion = UpdateClient.installedVersionCode(context, context.getPackageName());
        if (!UpdateRecoveryPolicy.ready(recovery.getLong("before", 0), installedVersion,
                recovery.getLong("expected", 0), savedAt, now)) return;
        // Only one recovery thread runs at a time. A call made while one is running returns here,
        // and the finally block clears the flag afterwards.
        if (!RUNNING.compareAndSet(false, true)) return;
        // The thread keeps the application context rather than the caller's context.
        Context application = context.getApplicationContext();
        new Thread(() -> {
            try {
                if (!recovery.getBoolean("servicesRestored", false)) restoreServices(application, recovery);
                OverlayUpdateRecovery.restore(application, installedVersion, savedAt);
            } catch (RuntimeException error) {
                Log.w("TZ-HOME-UPDATE", "Service recovery will retry on Home resume", error);
            } finally {
                RUNNING.set(false);
            }
        }, "home-service-recovery").start();
    }

    /** Home's and Vision's key services, as recorded, join the enabled ones (UpdateRecoveryPolicy.merge). */
    private static void restoreServices(Context application, SharedPreferences recovery) {
        LocalAdbShell.Result current = LocalAdbShell.run(application,
                "settings get secure enabled_accessibility_services");
        if (!current.ok()) throw new IllegalStateException("Accessibility services unreadable");
        // An unset setting reads back as the text null, which is treated as an empty list so merge
        // starts from nothing.
        String before = "null".equals(current.output.trim()) ? "" : current.output.trim();
        String merged = UpdateRecoveryPolicy.merge(before, recovery.getString("enabled", ""), true);
        // Nothing is written when merge adds nothing. Single quotes in the list are escaped for
        // the shell's single-quoted argument.
        if (!merged.equals(before) && !LocalAdbShell.run(application,
                "settings put secure enabled_accessibility_services '" + merged.replace("'", "'\\''")
                        + "' && settings put secure accessibility_enabled 1").ok())
            throw new IllegalStateException("Accessibility services not restored");
        // commit writes the flag to disk before the thread ends, so a retry skips this step.
        recovery.edit().putBoolean("servicesRestored", true).commit();
    }
}
