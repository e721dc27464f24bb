package info.syvolix.g2modifier;

import android.content.Context;

final class LegacyRemoteMigration {
    private LegacyRemoteMigration() {}

    static void suspend(Context context) {
        throw new UnsupportedOperationException("pending #10");
    }

    static void restore(Context context) {
        throw new UnsupportedOperationException("pending #10");
    }
}
