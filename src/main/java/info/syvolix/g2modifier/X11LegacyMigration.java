package info.syvolix.g2modifier;

import android.content.Context;

final class X11LegacyMigration {
    private X11LegacyMigration() {}

    static void suspend(Context context) {
        throw new UnsupportedOperationException("pending #10");
    }

    static void restore(Context context) {
        throw new UnsupportedOperationException("pending #10");
    }
}
