package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** The running device's profile and its native picture and remote panels. */
public final class RemotePanelActions {
    private RemotePanelActions() {}

    /** LauncherDeviceRules' profile of this device, "" when unknown. */
    public static String profile() {
        return LauncherDeviceRules.profile(Build.BRAND, Build.MODEL, Build.PRODUCT, Build.DEVICE,
                Build.VERSION.SDK_INT);
    }

    static Intent nativePicture(Context context) {
        throw new UnsupportedOperationException("pending #7");
    }

    static boolean ownsNativeBlue(Context context) {
        return false;
    }
}
