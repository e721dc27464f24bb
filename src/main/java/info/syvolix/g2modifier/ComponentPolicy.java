package info.syvolix.g2modifier;

final class ComponentPolicy {
    /**
     * Ugoos 14 profiles allow every package; home-only profiles exclude the g2svision package.
     */
    static boolean allowed(String profile, String packageName) {
        if (LauncherDeviceRules.ugoos14(profile)) return true;
        return !(LauncherDeviceRules.homeOnly(profile)
            && "info.syvolix.g2svision".equals(packageName));
    }

    /**
     * Strictly older versions only; equal codes need no install.
     */
    static boolean needsInstall(long installed, long available) {
        return installed < available;
    }

    static boolean ready(boolean streaming, boolean preview, boolean visionAllowed) {
        return streaming && preview && visionAllowed;
    }
}
