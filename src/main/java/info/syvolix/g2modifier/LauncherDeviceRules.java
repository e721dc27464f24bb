/*
 * Maps a build identity (model, product, device and SDK level) to a profile string through a fixed
 * order of exact matches, and answers per-profile questions from that string. The first matching
 * rule wins, so an identity that fits two rules takes the earlier one.
 */
package info.syvolix.g2modifier;

import java.util.Locale;

/**
 * Which launcher profile a device identity belongs to, and what each profile allows. The profile
 * names are the ones DeviceLabel shows; an identity that matches no rule gets "", and DeviceGuard
 * then refuses the device.
 */
public final class LauncherDeviceRules {
    private LauncherDeviceRules() {}

    /**
     * Known identities:
     * RockTek G2: model RT-G2, product SEI804RT, device YYJ -> G2;
     * RockTek G2 Next / G2S: product SEID04RT, device HPH, Android 14 -> G2_NEXT;
     * the Ugoos 14 edition boxes: product and device franklin, Android 14, told apart by the
     * model (X5M, SK4, AM9, TOX5) -> UGOOS_X5M_14, UGOOS_SK4_14, UGOOS_AM9_PRO_14, TOX5_LITE_14;
     * NEXON X11: model X11 -> X11; RockTek GB1: model GB1 -> GB1 (its native picture panel).
     * The brand is not checked: the same box ships under more than one brand.
     */
    public static String profile(String brand, String model, String product, String device, int sdk) {
        if ("RT-G2".equals(model) && "SEI804RT".equals(product) && "YYJ".equals(device)) return "G2";
        // The model is not checked here, so any model with this product and device on SDK 34 gets
        // G2_NEXT.
        if ("SEID04RT".equals(product) && "HPH".equals(device) && sdk == 34) return "G2_NEXT";
        // A franklin identity whose model holds none of the keys falls through to the model-only
        // rules below.
        if ("franklin".equals(product) && "franklin".equals(device) && sdk == 34 && model != null) {
            // Case, spaces and hyphens are removed before matching, so "x-5m" becomes X5M.
            String key = model.toUpperCase(Locale.ROOT).replace(" ", "").replace("-", "");
            // These checks use contains and run in this order, so a model holding more than one
            // key takes the first one matched.
            if (key.contains("X5M")) return "UGOOS_X5M_14";
            if (key.contains("SK4")) return "UGOOS_SK4_14";
            if (key.contains("AM9")) return "UGOOS_AM9_PRO_14";
            if (key.contains("TOX5")) return "TOX5_LITE_14";
        }
        if ("X11".equals(model)) return "X11";
        if ("GB1".equals(model)) return "GB1";
        return "";
    }

    /** The Android 14 edition profiles that take the Ugoos update channel. */
    public static boolean ugoos14(String profile) {
        return "UGOOS_X5M_14".equals(profile) || "UGOOS_SK4_14".equals(profile)
                || "UGOOS_AM9_PRO_14".equals(profile) || "TOX5_LITE_14".equals(profile);
    }

    /**
     * Profiles that get only Home and the control panel, with the system's own picture settings
     * instead of AI VISION: the Ugoos 14 edition.
     */
    public static boolean homeOnly(String profile) {
        return ugoos14(profile);
    }

    /** The port of the device's own adbd on 127.0.0.1; the same on every profile. */
    public static int adbPort(String profile) {
        // The profile argument is not used.
        return 5555;
    }
}
