package info.syvolix.g2modifier;

import android.content.Context;

public final class HomeUpdateRecovery {
    private HomeUpdateRecovery() {}

    public static void restoreIfNeeded(Context context) {
        throw new UnsupportedOperationException("pending #9");
    }
}
