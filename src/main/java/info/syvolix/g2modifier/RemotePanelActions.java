package info.syvolix.g2modifier;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

/** The running device's profile and its native picture and remote panels. */
public final class RemotePanelActions {
    private RemotePanelActions() {}

    /** LauncherDeviceRules' profile of this device, "" when unknown. */
    public static String profile() {
        return LauncherDeviceRules.profile(Build.BRAND, Build.MODEL, Build.PRODUCT, Build.DEVICE,
                Build.VERSION.SDK_INT);
    }

    /**
     * The box's own picture (display and Dolby) settings, pinned to the activity that answers
     * them; throws when no exported activity does, so a remote binding to it fails while parsing.
     */
    static Intent nativePicture(Context context) {
        Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (target == null || target.activityInfo == null || !target.activityInfo.exported)
            throw new ActivityNotFoundException("Native picture settings are unavailable");
        return intent.setClassName(target.activityInfo.packageName, target.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** On GB1 the Blue (Profile) key opens the native picture settings, when they are there. */
    static boolean ownsNativeBlue(Context context) {
        if (!"GB1".equals(profile())) return false;
        try {
            nativePicture(context);
            return true;
        } catch (ActivityNotFoundException missing) {
            return false;
        }
    }
}
