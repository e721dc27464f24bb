/*
 * Two entry points drive the same sleep-migration script and differ only in the MODE variable
 * passed before it. Both do nothing on any profile other than X11.
 */
package info.syvolix.g2modifier;

import android.content.Context;

/**
 * NEXON X11 only: the legacy listener is left running, but no longer keeps the box awake while
 * Home controls the remote (ctl_x11_sleep_migration.sh); restore gives its saved mode back.
 */
final class X11LegacyMigration {
    private X11LegacyMigration() {}

    /**
     * Each call reruns the script; nothing here records whether apply already ran.
     */
    static void suspend(Context context) {
        if ("X11".equals(RemotePanelActions.profile()))
            X11Runtime.script(context, R.raw.ctl_x11_sleep_migration, "MODE=apply");
    }

    static void restore(Context context) {
        if ("X11".equals(RemotePanelActions.profile()))
            X11Runtime.script(context, R.raw.ctl_x11_sleep_migration, "MODE=restore");
    }
}
