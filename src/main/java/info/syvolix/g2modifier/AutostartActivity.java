package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Chooses the app launched after boot, or none; the choice goes to prefs "autostart". */
public final class AutostartActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(state);
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        AutostartPolicy.Selection current = AutostartConfig.load(this);
        LinearLayout list = PanelText.column(this, PanelText.localize("Автозапуск приложения", "Автозапуск застосунку", "Application autostart"));
        list.addView(choice(PanelText.localize("Отключено", "Вимкнено", "Disabled"), "", !current.enabled));
        for (java.util.Map.Entry<String, String> app : launchable().entrySet())
            list.addView(choice(app.getKey(), app.getValue(), current.enabled && app.getValue().equals(current.packageName)));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ColorScheme.panel(this));
        scroll.addView(list);
        setContentView(scroll);
    }

    /** Launchable apps other than this one, by label. */
    private TreeMap<String, String> launchable() {
        List<ResolveInfo> found = new ArrayList<>();
        for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER})
            found.addAll(getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(category), 0));
        TreeMap<String, String> apps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (ResolveInfo info : found) {
            String pkg = info.activityInfo.packageName;
            if (!pkg.equals(getPackageName()) && !apps.containsValue(pkg))
                apps.put(String.valueOf(info.loadLabel(getPackageManager())), pkg);
        }
        return apps;
    }

    private Button choice(String label, String pkg, boolean chosen) {
        Button button = PanelText.button(this, (chosen ? "✓ " : "") + label);
        button.setOnClickListener(v -> {
            // commit() so the panel, started again below, reads the new choice in its summary.
            getSharedPreferences("autostart", MODE_PRIVATE).edit()
                    .putBoolean("enabled", !pkg.isEmpty()).putString("package", pkg).commit();
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
        return button;
    }
}
