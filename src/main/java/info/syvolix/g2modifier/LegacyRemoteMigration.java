/*
 * Turns the background-run app op of two listed packages off or back on over local ADB. Each
 * change is recorded in the home-control preferences, so restore touches only the packages that
 * suspend changed. Both directions share hold and stop with an exception at the first failure.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the legacy listeners that activation stopped from starting again in the background;
 * restore lets those it held run again. The X11 profile leaves its legacy listener running.
 */
final class LegacyRemoteMigration {
    private static final String[] PACKAGES = {"info.syvolix.g2modifier", "info.syvolix.steshmodifier"};

    private LegacyRemoteMigration() {}

    static void suspend(Context context) {
        hold(context, true);
    }

    static void restore(Context context) {
        hold(context, false);
    }

    /** The held packages are kept in home-control as legacy-held-PACKAGE. */
    private static void hold(Context context, boolean suspend) {
        // The X11 profile changes nothing in either direction.
        if ("X11".equals(RemotePanelActions.profile())) return;
        SharedPreferences control = context.getSharedPreferences("home-control", Context.MODE_PRIVATE);
        for (String legacy : PACKAGES) {
            String key = "legacy-held-" + legacy;
            // suspend skips packages that are not installed, and restore skips those with no held
            // flag.
            if (suspend ? UpdateClient.installedVersionCode(context, legacy) <= 0L : !control.getBoolean(key, false))
                continue;
            LocalAdbShell.Result result = LocalAdbShell.run(context, "cmd appops set " + legacy
                    + " RUN_ANY_IN_BACKGROUND " + (suspend ? "ignore" : "allow"));
            if (!result.ok()) throw new IllegalStateException("Legacy listener unchanged: " + result.output);
            SharedPreferences.Editor edit = control.edit();
            // commit writes each flag to disk before the next package. A failed save throws,
            // leaving earlier packages already changed.
            if (!(suspend ? edit.putBoolean(key, true) : edit.remove(key)).commit())
                throw new IllegalStateException("Cannot save legacy listener state");
        }
    }
}
