/*
 * Builds the enabled accessibility services list with RemoteKeysService added and hands it to the
 * X11 script. The first list read is saved, so restore can hand that list back instead of the
 * current one.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * NEXON X11 only: the remote's keys go to RemoteKeysService, added to the accessibility services
 * already on (ctl_x11.sh, PART=remote). The list found first is kept and put back on restore.
 */
final class X11RemoteSetup {
    private static final String SERVICE = "info.syvolix.home/info.syvolix.g2modifier.RemoteKeysService";
    private static final String SAVED = "x11-accessibility";

    private X11RemoteSetup() {}

    static void run(Context context, boolean restore) {
        if (!"X11".equals(RemotePanelActions.profile())) return;
        SharedPreferences control = context.getSharedPreferences("home-control", Context.MODE_PRIVATE);
        String list;
        if (restore) {
            // Nothing is saved when apply never ran or a restore already finished, so there is
            // nothing to put back.
            if (!control.contains(SAVED)) return;
            list = control.getString(SAVED, "null");
        } else {
            LocalAdbShell.Result current = LocalAdbShell.run(context, "settings get secure enabled_accessibility_services");
            if (!current.ok()) throw new IllegalStateException("X11 services unreadable: " + current.output);
            String found = current.output.trim();
            // Only the first apply saves; later applies keep the original list, even though the
            // current one may already include the service.
            if (!control.contains(SAVED) && !control.edit().putString(SAVED, found).commit())
                throw new IllegalStateException("Cannot save X11 services");
            // Appends with a colon separator, so "a/.A" becomes "a/.A:" plus SERVICE. An empty or
            // literal null setting becomes SERVICE alone, and a list already holding it is left as
            // it is.
            list = found.contains(SERVICE) ? found
                    : found.isEmpty() || "null".equals(found) ? SERVICE : found + ":" + SERVICE;
        }
        X11Runtime.script(context, R.raw.ctl_x11,
                "PART=remote MODE=" + (restore ? "restore" : "apply") + " LIST='" + list + "'");
        // The saved list is cleared only after the script succeeded, because script throws on
        // failure; a failed restore keeps the list for another try.
        if (restore && !control.edit().remove(SAVED).commit())
            throw new IllegalStateException("Cannot clear X11 services");
    }
}
