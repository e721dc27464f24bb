package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the autostart choice in the prefs "autostart" (enabled, package). */
final class AutostartConfig {
    private AutostartConfig() {}

    static AutostartPolicy.Selection load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("autostart", Context.MODE_PRIVATE);
        return new AutostartPolicy.Selection(prefs.getBoolean("enabled", false), prefs.getString("package", ""));
    }
}
