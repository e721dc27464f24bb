/*
 * Runs the bundle migration script in apply or restore mode, and does nothing unless the remote
 * panel reports the X11 profile.
 */
package info.syvolix.g2modifier;

import android.content.Context;

/**
 * NEXON X11 only: the legacy app's overlay moves into this bundled app, so only one overlay draws
 * (ctl_x11_app_bundle_migration.sh); restore gives the legacy app its saved mode back.
 */
final class X11AppBundleMigration {
    private X11AppBundleMigration() {}

    static void run(Context context, boolean restore) {
        if ("X11".equals(RemotePanelActions.profile()))
            X11Runtime.script(context, R.raw.ctl_x11_app_bundle_migration, restore ? "MODE=restore" : "MODE=apply");
    }
}
