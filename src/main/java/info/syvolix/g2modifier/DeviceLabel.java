package info.syvolix.g2modifier;

import android.os.Build;

/** User-facing device names for the launcher profiles. */
public final class DeviceLabel {
    private DeviceLabel() {}

    public static String current() {
        return forProfile(RemotePanelActions.profile(), Build.MODEL);
    }

    /**
     * profile must be non-null, since a string switch on null throws. Unknown profiles show the
     * model, or "Android TV" when it is null or blank.
     */
    public static String forProfile(String profile, String model) {
        switch (profile) {
            case "GD1": return "Dcolor GD1";
            case "GD2": return "Dcolor GD2";
            case "X11": return "NEXON X11";
            case "X12": return "NEXON X12 / GT1";
            case "GB1": return "RockTek GB1";
            case "G2S": return "RockTek G2S / NEXON X14";
            case "G2_NEXT": return "RockTek G2 Next";
            case "MIBOX14": return "Xiaomi MiTV-AFKR0";
            case "MIBOX_S3": return "Xiaomi TV Box S 3rd Gen";
            case "MIBOX9": return "Xiaomi Mi Box · Android 9";
            case "G2": return "RockTek G2";
            case "GX1": return "RockTek GX1";
            case "UGOOS_X5M_14": return "Ugoos X5M";
            case "UGOOS_SK4_14": return "Ugoos SK4";
            case "UGOOS_AM9_PRO_14": return "Ugoos AM9 Pro";
            case "TOX5_LITE_14": return "TOX5 Lite";
            default:
                return model == null || model.trim().isEmpty() ? "Android TV" : model;
        }
    }
}
