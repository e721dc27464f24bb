package info.syvolix.g2modifier;

import android.content.Context;

final class X11AppBundleMigration {
    private X11AppBundleMigration() {}

    static void run(Context context, boolean restore) {
        throw new UnsupportedOperationException("pending #10");
    }
}
