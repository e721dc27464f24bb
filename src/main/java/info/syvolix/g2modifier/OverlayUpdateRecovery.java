/*
 * Preserves the system-overlay (SYSTEM_ALERT_WINDOW) grants of a Home package and a Vision package
 * across an update. capture records each package's state into recovery preferences before the
 * update. After the update, restore compares those records with the installed version and
 * re-grants through local shell appops commands only where the mode has fallen back to default. A
 * shared atomic flag lets only one recovery thread run at once, and each run ends by restarting
 * the overlay service when control is activated.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

final class OverlayUpdateRecovery {
    private static final String HOME = "info.syvolix.home";
    private static final String VISION = "info.syvolix.g2svision";
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    /**
     * Clearing the calling identity makes canDrawOverlays answer for this app's own uid even when
     * called during an incoming binder call; the finally restores it on every path.
     */
    static boolean ownPermission(Context context) {
        long identity = Binder.clearCallingIdentity();
        try { return Settings.canDrawOverlays(context); }
        finally { Binder.restoreCallingIdentity(identity); }
    }

    /**
     * Both Captured flags are set to true even when the Vision readback fails; in that case the
     * empty mode stores false, so a failed read counts as not granted.
     */
    static void capture(Context context, SharedPreferences.Editor output) {
        output.putBoolean("overlayHomeCaptured", true).putBoolean("overlayHome", ownPermission(context));
        LocalAdbShell.Result vision = LocalAdbShell.run(context, "cmd appops get " + VISION + " SYSTEM_ALERT_WINDOW");
        String mode = vision.ok() ? OverlayRecoveryPolicy.mode(vision.output) : "";
        output.putBoolean("overlayVisionCaptured", true).putBoolean("overlayVision", "allow".equals(mode));
    }

    /**
     * The target must be one of the two known packages because it is pasted into a shell command.
     * The command sets allow only when the first matching line reads default, so an explicit deny
     * or ignore is left unchanged.
     */
    static String restoreCommand(String target) {
        if (!HOME.equals(target) && !VISION.equals(target)) throw new IllegalArgumentException("Overlay owner");
        return "if cmd appops get " + target
                + " SYSTEM_ALERT_WINDOW | grep -E '^(Uid mode: )?SYSTEM_ALERT_WINDOW:' | head -n 1 | grep -q 'SYSTEM_ALERT_WINDOW: default'; then cmd appops set "
                + target + " SYSTEM_ALERT_WINDOW allow; fi";
    }

    /**
     * A second call while a run is active returns at once. The flag is cleared in the finally
     * block, so a later call can try again.
     */
    static void restore(Context context, long installedVersion, long savedAt) {
        if (!RUNNING.compareAndSet(false, true)) return;
        Context application = context.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences recovery = application.getSharedPreferences("home-update-recovery", Context.MODE_PRIVATE);
                // Stale or mismatched records are ignored without clearing them.
                if (!sameUpdate(recovery, installedVersion, savedAt)) return;
                boolean activated = application.getSharedPreferences("home-control", Context.MODE_PRIVATE).getBoolean("activated", false);
                String enabledServices = recovery.getString("enabled", "");
                // Home is processed first, then Vision; a throw for Home skips Vision until the
                // next run.
                for (boolean targetIsVision : new boolean[]{false, true}) {
                    String suffix = targetIsVision ? "Vision" : "Home";
                    boolean granted = OverlayRecoveryPolicy.previouslyAllowed(
                            recovery.getBoolean("overlay" + suffix + "Captured", false),
                            recovery.getBoolean("overlay" + suffix, false), activated, enabledServices, targetIsVision);
                    if (!granted) continue;
                    String target = targetIsVision ? VISION : HOME;
                    // A package that is not installed is skipped rather than treated as a failure.
                    try { application.getPackageManager().getPackageInfo(target, 0); } catch (PackageManager.NameNotFoundException ignored) { continue; }
                    LocalAdbShell.Result before = LocalAdbShell.run(application, "cmd appops get " + target + " SYSTEM_ALERT_WINDOW");
                    if (!before.ok()) throw new IllegalStateException("Overlay permission readback unavailable: " + target);
                    if (OverlayRecoveryPolicy.mode(before.output).isEmpty()) throw new IllegalStateException(
                            "Unknown overlay permission state: " + target);
                    if (!OverlayRecoveryPolicy.shouldRestore(granted, before.output)) continue;
                    // The extra condition combines the same-update check with the current
                    // activated flag, read fresh rather than from the earlier snapshot.
                    if (!LocalAdbShell.run(application, restoreCommand(target),
                            () -> sameUpdate(recovery, installedVersion, savedAt)
                                    && application.getSharedPreferences("home-control", Context.MODE_PRIVATE)
                                    .getBoolean("activated", false)).ok())
                        throw new IllegalStateException("Overlay permission restore failed: " + target);
                    LocalAdbShell.Result after = LocalAdbShell.run(application, "cmd appops get " + target + " SYSTEM_ALERT_WINDOW");
                    String state = OverlayRecoveryPolicy.mode(after.output);
                    // Deny or ignore after the command means the conditional set was skipped, so
                    // this is accepted rather than reported as a failure.
                    if ("deny".equals(state) || "ignore".equals(state)) continue;
                    if (!after.ok() || !"allow".equals(state))
                        throw new IllegalStateException("Overlay permission restore not confirmed: " + target);
                    Log.i("TZ-HOME-UPDATE", "Restored prior overlay grant: " + target);
                }
                // Records are cleared only after every target succeeded or was skipped, and only
                // if they still describe this update. Any thrown error leaves them in place for
                // the retry that the log message describes.
                if (sameUpdate(recovery, installedVersion, savedAt)) recovery.edit().clear().commit();
            } catch (RuntimeException error) {
                Log.w("TZ-HOME-UPDATE", "Overlay recovery will retry on Home resume", error);
            } finally {
                // Runs on the main thread whether recovery succeeded or not.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (application.getSharedPreferences("home-control", Context.MODE_PRIVATE)
                            .getBoolean("activated", false) && ownPermission(application))
                        try { application.startForegroundService(new Intent(application, InfoOverlayService.class)); }
                        catch (RuntimeException error) { Log.w("TZ-HOME-UPDATE", "Control resume deferred", error); }
                });
                RUNNING.set(false);
            }
        }, "home-overlay-recovery").start();
    }

    /**
     * Missing keys read as 0. Both stored values must match the arguments, and
     * UpdateRecoveryPolicy.ready must accept the before version, the installed version and the
     * current time.
     */
    private static boolean sameUpdate(SharedPreferences recovery, long installedVersion, long savedAt) {
        return recovery.getLong("expected", 0) == installedVersion && recovery.getLong("savedAt", 0) == savedAt
                && UpdateRecoveryPolicy.ready(recovery.getLong("before", 0), installedVersion, installedVersion, savedAt,
                System.currentTimeMillis());
    }
}
