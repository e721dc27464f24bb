/*
 * Compares the installed versionName with the one last recorded in the home-v1 preferences and,
 * when they differ, records the new one and shows a dialog with the notes. The dialog is kept so
 * stop() can dismiss it.
 */
package info.syvolix.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/** Shows what changed once after the app's version changed. */
final class WhatsNew {
    private final MainActivity activity;
    private final boolean initialized;
    private AlertDialog dialog;

    /** initialized is false on a first install, when there is nothing to compare with. */
    WhatsNew(MainActivity activity, boolean initialized) {
        this.activity = activity;
        this.initialized = initialized;
    }

    /** Records the running version; shows the notes when an earlier one had been seen. */
    void start() {
        String version;
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException impossible) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("home-v1", Context.MODE_PRIVATE);
        String seen = prefs.getString("seen-version", "");
        // A null versionName shows nothing, and the same version never shows the notes a second
        // time.
        if (version == null || version.equals(seen)) return;
        // Recorded before the initialized check, so a first install stores its version silently
        // and the notes appear only after the next version change.
        prefs.edit().putString("seen-version", version).apply();
        if (!initialized) return;
        dialog = new StableDialog(activity).setTitle(R.string.whats_new)
                .setMessage(activity.getString(R.string.whats_new_message, version))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Home left the screen: the notes were seen. */
    void stop() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}
