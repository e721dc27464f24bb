package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.AdbDevice;
import stubs.net.StandInHttps;
import stubs.reports.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void pictureOfEachProfile() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device()) {
            Activity panel = panel();
            // Before the app exists, pressing the button gives an error toast.
            assertEquals("Error\nApplication is not installed", press(panel, "OPEN AI VISION"));
            // Registered under the leanback launcher category, so the panel can resolve its launch
            // intent.
            install("info.syvolix.g2svision", "AI VISION", Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER);
            press(panel, "OPEN AI VISION");
            assertEquals("info.syvolix.g2svision", started(panel).getComponent().getPackageName());
            press(panel, "OPEN PANEL");
            assertEquals("info.syvolix.g2svision.MoviePanelEntryActivity", started(panel).getComponent().getClassName());

            // A new identity followed by a freshly built panel gives another profile, whose OPEN
            // button targets the native picture settings.
            Stage.identity("RockTek", "GB1", "gb1", "gb1");
            panel = panel();
            press(panel, "OPEN");
            assertTrue(ShadowToast.showedToast("Native picture settings are unavailable"));
            // Native blue is owned only once a display settings activity can be resolved.
            assertFalse(RemotePanelActions.ownsNativeBlue(app));
            install("com.android.tv.settings", "Settings", Settings.ACTION_DISPLAY_SETTINGS, Intent.CATEGORY_DEFAULT);
            press(panel, "OPEN");
            assertEquals("com.android.tv.settings.Main", started(panel).getComponent().getClassName());
            assertTrue(RemotePanelActions.ownsNativeBlue(app));
            // NativePictureActivity forwards straight to the same settings activity.
            Activity remote = Robolectric.buildActivity(NativePictureActivity.class).setup().get();
            assertEquals("com.android.tv.settings.Main", started(remote).getComponent().getClassName());

            Stage.identity("Ugoos", "X5M", "franklin", "franklin");
            // This profile is checked at SDK level 34; the finally block sets it back to 35 even
            // when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
            try {
                panel = panel();
                press(panel, "OPEN");
                assertEquals(Settings.ACTION_DISPLAY_SETTINGS, started(panel).getAction());
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            }
        }
    }

    @Test public void animationsKeptAndRestored() throws Exception {
        Stage.g2();
        // The device starts with window at 1.5, animator at 1 and no transition value at all.
        try (AdbDevice device = Stage.device().setting("global", "window_animation_scale", "1.5")
                .setting("global", "animator_duration_scale", "1")) {
            Activity panel = panel();
            assertEquals("Speed up system animations: done", press(panel, "SET 0.5×"));
            press(panel, "DISABLE ANIMATIONS");
            // Disabling zeroes all three scales, which the panel's status line then shows.
            assertTrue(waitFor(() -> Screen.text(panel).contains("window 0 · transition 0 · animator 0")));
            press(panel, "RESTORE");
            // Restoring deletes the transition setting that was absent before instead of writing a
            // value, and the status line shows it as its default 1.
            assertNull(device.setting("global", "transition_animation_scale"));
            assertTrue(waitFor(() -> Screen.text(panel).contains("window 1.5 · transition 1 (default) · animator 1")));
        }
    }

    @Test public void animationBackupRules() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device()) {
            // Restoring with no backup still succeeds and leaves window at 1.
            assertTrue(RtG2Actions.restoreAnimationScale(app).ok());
            assertEquals("1", device.setting("global", "window_animation_scale"));
            device.setting("global", "transition_animation_scale", "fast");
            // A value that is not a number refuses the change and leaves every scale untouched.
            assertEquals("Unexpected scale: fast", RtG2Actions.setAnimationScale(app, 0f).output);
            assertEquals("1", device.setting("global", "window_animation_scale"));
            // Worked order: the backup is taken at the first successful change, with transition at
            // 2; the later value 3 does not replace it, so restore brings back 2.
            device.setting("global", "transition_animation_scale", "2");
            RtG2Actions.setAnimationScale(app, 0f);
            device.setting("global", "transition_animation_scale", "3");
            RtG2Actions.setAnimationScale(app, 0.5f);
            RtG2Actions.restoreAnimationScale(app);
            assertEquals("2", device.setting("global", "transition_animation_scale"));
        }
    }

    @Test public void shellActions() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device()) {
            Activity panel = panel();
            // The toast starts with the test header, the model line and the id output of the shell
            // user.
            assertTrue(press(panel, "TEST").startsWith("Test local ADB\nRT-G2\nuid=2000(shell)"));
            press(panel, "REBOOT RECOVERY");
            assertTrue(device.ran("reboot recovery"));
            // A failing reboot gives "Error" and the command's output as the toast.
            device.handle("reboot", (argv, out) -> { out.append("reboot: Operation not permitted\n"); return 1; });
            assertEquals("Error\nreboot: Operation not permitted", press(panel, "REBOOT"));
            // A second panel is pressed and destroyed while its command runs; the result toast
            // must still appear after the activity is gone.
            ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
            Stage.settle(300);
            device.clearRecords();
            ShadowToast.reset();
            Screen.press(left.get(), "TEST");
            // Waits up to three seconds, 150 passes of 20 ms, until the id command has run.
            for (int i = 0; i < 150 && !device.ran("id"); i++) Thread.sleep(20);
            left.pause().stop().destroy();
            assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        }
    }

    @Test public void volumeFixSteps() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device()) {
            Activity panel = panel();
            // The first step turns CEC volume control off and sets stream 3 to 25; the second
            // turns CEC volume control back on.
            press(panel, "SET 25/25");
            assertEquals("0", device.setting("global", "hdmi_control_volume_control_enabled"));
            assertTrue(device.ran("cmd media_session volume --stream 3 --set 25"));
            press(panel, "ENABLE CEC VOLUME");
            assertEquals("1", device.setting("global", "hdmi_control_volume_control_enabled"));
        }
    }

    @Test public void storePagesPickerAndSettings() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device()) {
            Activity panel = panel();
            // pressIn is needed because the same button label repeats down the panel.
            pressIn(panel, "LocalSend", "OPEN GOOGLE PLAY");
            assertEquals("market://details?id=org.localsend.localsend_app", started(panel).getDataString());
            press(panel, "OPEN FILE");
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started(panel).getAction());
            press(panel, "DEFAULT APPS");
            assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, started(panel).getAction());
            press(panel, "OPEN BRIGHTLINE");
            assertEquals("https://brightline.example/g2-modifier/", started(panel).getDataString());
        }
    }

    @Test public void homeAndStockHome() throws Exception {
        Stage.g2();
        try (AdbDevice device = launchers(Stage.device(), true)) {
            Activity panel = panel();
            press(panel, "OPEN HOME");
            assertEquals("info.syvolix.home.MainActivity", started(panel).getComponent().getClassName());
            // Without a saved snapshot, restoring refuses.
            assertTrue(press(panel, "RESTORE HOME").startsWith("Error\nNo stock HOME snapshot"));
            // A snapshot with stock state 1 and recovery state -1, after which restore re-enables
            // the stock launcher and reports it restored.
            prepareRollback("com.google.android.tvlauncher/.MainActivity", 1, -1);
            assertTrue(press(panel, "RESTORE HOME").endsWith("restored: com.google.android.tvlauncher/.MainActivity"));
            assertTrue(device.ran("pm enable com.google.android.tvlauncher"));
        }
    }

    @Test public void stockHomeRefusals() throws Exception {
        Stage.g2();
        prepareRollback("com.google.android.apps.tv.launcherx/.home.HomeActivity", 0, 1);
        try (AdbDevice device = launchers(Stage.device(), false)) {
            assertTrue(StockHome.restore(app).output.startsWith("Stock HOME not verified"));
            // With every pm call failing, restore fails before any cmd command runs, so the home
            // activity is never switched.
            device.handle("pm", (argv, out) -> 1);
            device.clearRecords();
            assertFalse(StockHome.restore(app).ok());
            assertFalse(device.executed().stream().anyMatch(command -> command.startsWith("cmd")));
        }
        String home = "com.google.android.tvlauncher/.MainActivity";
        // A dump in the sections verified() reads: the home line, the focused window, then the
        // stock and recovery package states.
        String dump = "__HOME__\n" + home + "\n__WINDOW__\n mCurrentFocus=Window{1 u0 com.google.android.tvlauncher/"
                + "com.google.android.tvlauncher.MainActivity}\n__STOCK__\n User 0: enabled=1\n__RECOVERY__\n User 0: enabled=0\n";
        // Matching the dump: stock state 1 verifies with recovery 0 or -1, while stock state 0, a
        // focus under user 10 or another home activity does not.
        assertTrue(HomeRollbackPolicy.verified(dump, home, 1, 0));
        assertTrue(HomeRollbackPolicy.verified(dump, home, 1, -1));
        assertFalse(HomeRollbackPolicy.verified(dump, home, 0, 0));
        assertFalse(HomeRollbackPolicy.verified(dump.replace("u0 ", "u10 "), home, 1, 0));
        assertFalse(HomeRollbackPolicy.verified(dump, "com.example/.Home", 1, 0));
    }

    @Test public void assetApkInstall() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device()) {
            Activity panel = panel();
            // INSTALL pushes the asset to /data/local/tmp and installs it with pm install -r.
            assertEquals("BRIGHTLINE TV Search / STESH\nSuccess", pressIn(panel, "BRIGHTLINE TV Search / STESH", "INSTALL"));
            assertTrue(device.ran("pm install -r /data/local/tmp/syvolix-STESH.apk"));
            device.handle("pm", (argv, out) -> { out.append("Failure [NO_SPACE]\n"); return 1; });
            // A failed install shows "Error" and pm's output.
            assertEquals("Error\nFailure [NO_SPACE]", pressIn(panel, "TV boxes and discounts", "INSTALL"));
        }
    }

    @Test public void autostartChoiceAndBootLaunch() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device()) {
            install("org.example.player", "Player", Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER);
            Activity panel = panel();
            press(panel, "OPEN LIST");
            Activity list = Robolectric.buildActivity(AutostartActivity.class, started(panel)).setup().get();
            // The list marks Disabled as chosen and offers the installed player.
            assertTrue(Screen.text(list).contains("✓ Disabled\nPlayer"));
            Screen.press(list, "Player");
            Activity again = Robolectric.buildActivity(MainActivity.class, started(list)).setup().get();
            // Choosing the player returns to the panel, which now names it with the 30 second boot
            // delay.
            assertTrue(Screen.text(again).contains("30 seconds after boot: Player"));

            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // Boot schedules one alarm 30,000 ms after the current elapsed realtime.
            assertEquals(SystemClock.elapsedRealtime() + 30_000, alarm.triggerAtTime);
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Delivering the alarm's saved intent launches the chosen package.
            new BootReceiver().onReceive(app, fired);
            assertEquals("org.example.player", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
            ShadowPackageManager packages = shadowOf(app.getPackageManager());
            packages.clearIntentFilterForActivity(new ComponentName("org.example.player", "org.example.player.Main"));
            packages.removePackage("org.example.player");
            // Once that package is removed, the same intent starts nothing.
            new BootReceiver().onReceive(app, fired);
            assertNull(shadowOf(app).getNextStartedActivity());
            // With autostart disabled, boot schedules no alarm.
            app.getSharedPreferences("autostart", 0).edit().putBoolean("enabled", false).commit();
            new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertNull(alarms.getNextScheduledAlarm());
        }
    }

    @Test public void diagnosticsExportAndConfirmedSend() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device(); StandInHttps web = StandInHttps.start()) {
            ReportServer server = ReportServer.on(web);
            Activity panel = panel();
            pressIn(panel, "DIAGNOSTICS AND REPORTS", "OPEN");
            Activity screen = Robolectric.buildActivity(DiagnosticsActivity.class, started(panel)).setup().get();
            // The diagnostics screen's report text includes the local ADB state.
            assertTrue(waitFor(() -> Screen.text(screen).contains("\"local_adb\": \"true\"")));
            assertTrue(press(screen, "EXPORT TO FILE").startsWith("Exported: "));
            // The first press only asks for confirmation; nothing reaches the server until SEND.
            Screen.press(screen, "SEND REPORT");
            assertTrue(server.received.isEmpty());
            // A sent report returns a receipt of TZH- and 16 hex digits, and the server's copy
            // carries the profile.
            assertTrue(press(screen, "SEND").matches("Report sent, receipt TZH-[0-9A-F]{16}"));
            assertTrue(server.received.get(0).contains("\"profile\":\"G2\""));
            // Once the server refuses with 503, the toast shows the HTTP status.
            server.refuse(503);
            Screen.press(screen, "SEND REPORT");
            assertEquals("Error: HTTP 503", press(screen, "SEND"));
        }
    }

    @Test public void redactionRules() {
        // Emails, IPv4 addresses and MAC addresses are replaced by their bracketed labels.
        assertEquals("mail [email] from [ip] via [mac]",
                DiagnosticPolicy.redact("mail a.b+c@example.org from 192.168.1.20 via 0A:1b:2C:3d:4E:5f"));
        // Values after token=, Password: and key= are replaced, keeping the key and its separator.
        assertEquals("token=[redacted], Password: [redacted] key=[redacted]",
                DiagnosticPolicy.redact("token=abc123, Password: hunter2 key=9f8e"));
        // A 32-hex-digit id is replaced, while version, build number, timestamp and timing text
        // survive.
        assertEquals("id [id] kept 1.0 (12) 2026-01-02T03:04:05Z ui_ready 12ms",
                DiagnosticPolicy.redact("id 0123456789abcdef0123456789ABCDEF kept 1.0 (12) 2026-01-02T03:04:05Z ui_ready 12ms"));
        assertEquals("", DiagnosticPolicy.redact(null));
        // An 800-character input comes back 513 characters long.
        assertEquals(513, DiagnosticPolicy.redact("x ".repeat(400)).length());
    }

    private static Activity panel() {
        Activity panel = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the panel's startup work time to finish before anything is pressed.
        Stage.settle(300);
        return panel;
    }

    private static String press(Activity activity, String label) {
        return click(() -> Screen.press(activity, label));
    }

    /** Presses the button label in the panel titled title (labels that repeat down the panel). */
    private static String pressIn(Activity activity, String title, String label) {
        // Scans the title's siblings in order and clicks the first Button whose text equals label.
        ViewGroup box = (ViewGroup) Screen.find(activity, title).getParent();
        for (int i = 0; ; i++) {
            View child = box.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(label)) return click(child::performClick);
        }
    }

    /** The toast that the press brings. */
    private static String click(Runnable press) {
        ShadowToast.reset();
        press.run();
        // The wait's result is ignored; with no toast after about nine seconds this returns null.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Stage.settle(60);
        return condition.getAsBoolean();
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void install(String pkg, String label, String action, String category) throws Exception {
        ActivityInfo activity = new ActivityInfo();
        PackageInfo info = new PackageInfo();
        // One ApplicationInfo is shared by the package and its activity through chained
        // assignment.
        info.applicationInfo = activity.applicationInfo = new ApplicationInfo();
        info.packageName = activity.packageName = info.applicationInfo.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.exported = true;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        packages.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        // The filter makes the activity resolvable by queries for that action and category.
        packages.addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), filter);
    }

    /** The snapshot HandoverProvider's prepare-rollback keeps. */
    private void prepareRollback(String home, int state, int recovery) {
        // Writes the stock home, its package state and the recovery state that StockHome.restore
        // reads back.
        app.getSharedPreferences("home-control", 0).edit().putString("stock-home", home)
                .putInt("stock-state", state).putInt("recovery-state", recovery).commit();
    }

    /** The device's launchers as pm, cmd package, am start and dumpsys change and tell them. */
    private static AdbDevice launchers(AdbDevice device, boolean focused) {
        // Starts with this app as home and no focused window.
        Map<String, String> state = new HashMap<>(Map.of("home", "info.syvolix.home/.MainActivity", "focus", "none/none"));
        device.handle("pm", (a, out) -> {
            // pm enable or disable: argument 1 is the verb and argument 2 the package, stored as
            // "1" or "0".
            state.put(a.get(2), a.get(1).equals("enable") ? "1" : "0");
            return 0;
        });
        device.handle("cmd", (a, out) -> {
            // set-home-activity records the new home; any other cmd call prints it as the default
            // resolved home.
            if (a.get(2).equals("set-home-activity")) state.put("home", a.get(3));
            else out.append("priority=0 isDefault=true\n").append(state.get("home")).append('\n');
            return 0;
        });
        device.handle("am", (a, out) -> {
            // With focused set, am start moves focus to the home activity with its short class
            // name expanded, e.g. p/.Main becomes p/p.Main.
            if (focused) state.put("focus", state.get("home").replace("/.", "/" + state.get("home").split("/")[0] + "."));
            return 0;
        });
        device.handle("dumpsys", (a, out) -> {
            // dumpsys window prints the focused window; dumpsys package prints the stored enabled
            // state, or 2 for a package never touched.
            out.append(a.get(1).equals("window") ? "  mCurrentFocus=Window{7 u0 " + state.get("focus") + "}\n"
                    : "  User 0: installed=true enabled=" + state.getOrDefault(a.get(2), "2") + " instant=false\n");
            return 0;
        });
        return device;
    }
}
