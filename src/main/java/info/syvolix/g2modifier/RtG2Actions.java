package info.syvolix.g2modifier;

import android.content.Context;
import android.provider.Settings;

/** The control panel's shell actions and its device audit, all through LocalAdbShell. */
final class RtG2Actions {
    private RtG2Actions() {}

    /** Runs a command on a trusted device only; elsewhere nothing is sent. */
    static LocalAdbShell.Result shell(Context context, String command) {
        if (!DeviceGuard.isTrusted(context)) return new LocalAdbShell.Result(1, "Device not authorized");
        return LocalAdbShell.run(context, command);
    }

    /**
     * One shell round trip reads the values the panel changes; each answer is one line, in this
     * order: model, Android release, shell identity, the three animation scales and CEC volume
     * control. "null" from settings means the setting was never written.
     */
    static String audit(Context context) {
        LocalAdbShell.Result result = shell(context, "getprop ro.product.model; getprop ro.build.version.release; id -u; "
                + "settings get global window_animation_scale; settings get global transition_animation_scale; "
                + "settings get global animator_duration_scale; settings get global hdmi_control_volume_control_enabled");
        if (!result.ok()) return "Local ADB: unavailable\n" + result.output;
        String[] line = result.output.split("\r?\n");
        if (line.length < 7) return result.output;
        return "Model:       " + line[0].trim() + "\n"
                + "Android:     " + line[1].trim() + "\n"
                + "Local ADB:   " + ("2000".equals(line[2].trim()) ? "shell (uid 2000)" : "uid " + line[2].trim()) + "\n"
                + "Animations:  window " + scale(line[3]) + " · transition " + scale(line[4])
                + " · animator " + scale(line[5]) + "\n"
                + "CEC volume:  " + ("0".equals(line[6].trim()) ? "off" : "on") + "\n"
                + "Overlay:     " + (Settings.canDrawOverlays(context) ? "allowed" : "not allowed");
    }

    private static String scale(String value) {
        String trimmed = value.trim();
        return "null".equals(trimmed) || trimmed.isEmpty() ? "1 (default)" : trimmed;
    }

    static LocalAdbShell.Result setAnimationScale(Context context, float scale) {
        throw new UnsupportedOperationException("pending #7");
    }

    static LocalAdbShell.Result restoreAnimationScale(Context context) {
        throw new UnsupportedOperationException("pending #7");
    }

    static LocalAdbShell.Result prepareVolume(Context context) {
        throw new UnsupportedOperationException("pending #7");
    }

    static LocalAdbShell.Result restoreCec(Context context) {
        throw new UnsupportedOperationException("pending #7");
    }
}
