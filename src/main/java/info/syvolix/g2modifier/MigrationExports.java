package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

final class MigrationExports {
    private MigrationExports() {}

    static void select(Activity activity) {
        throw new UnsupportedOperationException("pending #11");
    }

    /** True when the request was one of this class's own. */
    static boolean result(Activity activity, int request, int result, Intent data) {
        throw new UnsupportedOperationException("pending #11");
    }

    static void clear(Context context) {
        throw new UnsupportedOperationException("pending #11");
    }
}
