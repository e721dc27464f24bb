package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;

/** The built-in action syvolix:quick-settings: shortcuts to the system screens used most. */
public final class QuickSettingsActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout rows = ListScreen.show(this, "Quick settings");
        String[] labels = {"Network", "Display", "Sound", "Bluetooth and remotes", "Apps", "Date and time", "All settings"};
        String[] actions = {Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_SOUND_SETTINGS,
                Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_APPLICATION_SETTINGS, Settings.ACTION_DATE_SETTINGS,
                Settings.ACTION_SETTINGS};
        for (int i = 0; i < labels.length; i++) {
            Intent intent = new Intent(actions[i]);
            ListScreen.row(rows, labels[i], () -> ListScreen.open(this, intent));
        }
        ListScreen.row(rows, "Info overlay", () -> ListScreen.open(this, new Intent(this, OverlayToggleActivity.class)));
        ListScreen.row(rows, "Control panel", () -> ListScreen.open(this, new Intent(this, MainActivity.class)));
    }
}
