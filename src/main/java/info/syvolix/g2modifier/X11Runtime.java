package info.syvolix.g2modifier;

import android.content.Context;

final class X11Runtime {
    private X11Runtime() {}

    static void migrate(Context context) {
        throw new UnsupportedOperationException("pending #10");
    }

    static void restore(Context context) {
        throw new UnsupportedOperationException("pending #10");
    }
}
