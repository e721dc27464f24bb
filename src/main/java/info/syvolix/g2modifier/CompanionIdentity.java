package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;

final class CompanionIdentity {
    private CompanionIdentity() {}

    /** The companion's stored state: enabled, the received-files folder, pairing. */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("companion", Context.MODE_PRIVATE);
    }

    static String fingerprint(Context context) {
        throw new UnsupportedOperationException("pending #11");
    }

    static String token(Context context) {
        throw new UnsupportedOperationException("pending #11");
    }

    static void revoke(Context context) {
        throw new UnsupportedOperationException("pending #11");
    }
}
