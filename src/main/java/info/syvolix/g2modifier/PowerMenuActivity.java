package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;

/** The Red button's power menu: sleep, reboot and recovery over local ADB, or their screens. */
public final class PowerMenuActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout rows = ListScreen.show(this, "Power");
        ListScreen.row(rows, "Sleep", () -> ListScreen.shell(this, "input keyevent KEYCODE_SLEEP", done -> finish()));
        ListScreen.row(rows, "Reboot", () -> ListScreen.shell(this, "reboot", done -> finish()));
        ListScreen.row(rows, "Reboot to recovery", () -> ListScreen.shell(this, "reboot recovery", done -> finish()));
        ListScreen.row(rows, "Screen saver", () -> ListScreen.open(this, new Intent(Settings.ACTION_DREAM_SETTINGS)));
        ListScreen.row(rows, "Quick settings", () -> ListScreen.open(this, new Intent(this, QuickSettingsActivity.class)));
        ListScreen.row(rows, "Recent apps", () -> ListScreen.open(this, new Intent(this, RecentAppsActivity.class)));
        ListScreen.row(rows, "Settings", () -> ListScreen.open(this, new Intent(Settings.ACTION_SETTINGS)));
    }
}
