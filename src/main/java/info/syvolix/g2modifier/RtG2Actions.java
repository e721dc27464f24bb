package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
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

    private static final String SCALES = "window_animation_scale transition_animation_scale animator_duration_scale";

    /**
     * Sets the three global scales. Before the first change the current values are kept in prefs
     * "home-control" ("animation-backup", "null" for a never written scale); nothing changes when
     * they cannot be read and kept.
     */
    static LocalAdbShell.Result setAnimationScale(Context context, float scale) {
        SharedPreferences prefs = context.getSharedPreferences("home-control", Context.MODE_PRIVATE);
        if (!prefs.contains("animation-backup")) {
            LocalAdbShell.Result read = shell(context, "settings get global " + SCALES.replace(" ", "; settings get global "));
            if (!read.ok()) return read;
            String[] value = read.output.trim().split("\\s+");
            if (value.length != 3) return new LocalAdbShell.Result(1, "Unexpected answer: " + read.output);
            for (String v : value) if (!v.matches("null|[0-9]+(\\.[0-9]+)?")) return new LocalAdbShell.Result(1, "Unexpected scale: " + v);
            if (!prefs.edit().putString("animation-backup", String.join(" ", value)).commit())
                return new LocalAdbShell.Result(1, "Cannot keep the current scales");
        }
        String value = scale == (int) scale ? String.valueOf((int) scale) : String.valueOf(scale);
        return putScales(context, new String[]{value, value, value});
    }

    /** Puts back the kept scales (1 when none were kept) and forgets them after success. */
    static LocalAdbShell.Result restoreAnimationScale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("home-control", Context.MODE_PRIVATE);
        LocalAdbShell.Result result = putScales(context, prefs.getString("animation-backup", "1 1 1").split(" "));
        if (result.ok()) prefs.edit().remove("animation-backup").commit();
        return result;
    }

    private static LocalAdbShell.Result putScales(Context context, String[] value) {
        String[] name = SCALES.split(" ");
        StringBuilder command = new StringBuilder();
        for (int i = 0; i < 3; i++) command.append(i == 0 ? "" : " && ").append("null".equals(value[i])
                ? "settings delete global " + name[i] + " >/dev/null" : "settings put global " + name[i] + " " + value[i]);
        return shell(context, command.toString());
    }

    /** Volume fix step 1: CEC volume control off, STREAM_MUSIC (3) at 25 of 25. */
    static LocalAdbShell.Result prepareVolume(Context context) {
        return shell(context, "settings put global hdmi_control_volume_control_enabled 0"
                + " && cmd media_session volume --stream 3 --set 25");
    }

    /** Volume fix step 2: CEC volume control back on. */
    static LocalAdbShell.Result restoreCec(Context context) {
        return shell(context, "settings put global hdmi_control_volume_control_enabled 1");
    }
}
