package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The built-in action syvolix:recent-apps: the recent tasks read over local ADB; a press closes one. */
public final class RecentAppsActivity extends Activity {
    /** A standard task's line in `dumpsys activity recents`: "* Recent #0: Task{… type=standard A=10087:pkg …". */
    private static final Pattern TASK = Pattern.compile("\\* Recent #\\d+: Task\\{.* type=standard A=\\d+:([\\w.]+)");
    private LinearLayout rows;

    @Override protected void onCreate(Bundle state) {
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(state);
        rows = ListScreen.show(this, getString(R.string.ctl_recent_title));
        load();
    }

    private void load() {
        ListScreen.shell(this, "dumpsys activity recents", output -> {
            List<String> packages = new ArrayList<>();
            Matcher task = TASK.matcher(output);
            while (task.find()) {
                if (!packages.contains(task.group(1)) && !task.group(1).equals(getPackageName())) packages.add(task.group(1));
            }
            show(packages);
        });
    }

    private void show(List<String> packages) {
        rows.removeAllViews();
        rows.addView(ListScreen.text(this, getString(packages.isEmpty() ? R.string.ctl_recent_empty : R.string.ctl_recent_hint), 16));
        for (String name : packages) ListScreen.row(rows, label(name), () -> close(List.of(name)));
        if (!packages.isEmpty()) ListScreen.row(rows, getString(R.string.ctl_recent_close_list), () -> close(packages));
    }

    private void close(List<String> packages) {
        ListScreen.shell(this, "am force-stop " + String.join("; am force-stop ", packages), done -> load());
    }

    private String label(String name) {
        try {
            return getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(name, 0)).toString();
        } catch (PackageManager.NameNotFoundException gone) {
            return name;
        }
    }
}
