/*
 * Exercises the info overlay service, the remote-button bindings and the activities they open,
 * driving them as a user would through MainActivity buttons, RemoteKeysService.run, key events and
 * accessibility events, with a scripted ADB device answering shell commands. Robolectric only
 * records started and stopped services and activities, so the tests poll those queues through
 * until() and waitFor(), which retry every 100 ms for up to 20 s, and build the real service with
 * service() to run its lifecycle. install() registers fake packages with a launcher filter and an
 * exported flag so RemoteActionValidator and the app pickers can find them.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubs.device.AdbDevice;

@RunWith(RobolectricTestRunner.class)
public class OverlayRemoteTest {
    private static final String SERVICE = InfoOverlayService.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void activateGrantsOverAdbStartsTheServiceAfterBootAndStopClearsIt() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device()) {
            // As on the box, the grant makes the permission read back as allowed.
            device.handle("cmd", (words, out) -> {
                if (words.contains("SYSTEM_ALERT_WINDOW") && words.contains("allow")) ShadowSettings.setCanDrawOverlays(true);
                return null;
            });
            Activity panel = open(MainActivity.class, null);
            Screen.press(panel, "START SERVICE");
            // Activation waits for the ADB grant, so the started service is polled for.
            assertEquals(SERVICE, name(until(() -> shadowOf(app).getNextStartedService())));
            assertEquals("allow", device.appop(app.getPackageName(), "SYSTEM_ALERT_WINDOW"));
            // Activation is stored as a preference, which BootReceiver reads to decide whether to
            // start the service again.
            assertTrue(app.getSharedPreferences("home-control", 0).getBoolean("activated", false));
            // Builds and starts the real service, since the recorded start does not run it.
            ServiceController<InfoOverlayService> service = service(null);
            assertTrue(InfoOverlayService.alive);
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
            new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(SERVICE, name(shadowOf(app).getNextStartedService()));

            Screen.press(panel, "STOP");
            assertEquals(SERVICE, name(until(() -> shadowOf(app).getNextStoppedService())));
            // The default is true, so the assertion proves STOP wrote false rather than leaving
            // the key unset.
            assertFalse(app.getSharedPreferences("home-control", 0).getBoolean("activated", true));
            service.destroy();
            assertFalse(InfoOverlayService.alive);
            new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            // With activation cleared, boot starts nothing.
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test public void showHideAndYellowToggleTheDeviceReadingsRefreshedWhileShown() throws Exception {
        Stage.g2();
        ShadowSettings.setCanDrawOverlays(true);
        try (AdbDevice device = Stage.device()) {
            // Worked values for the expected overlay lines: cpu 100+0+100+800 = 1000 ticks with
            // 800 idle gives 20 % busy; 52000 millidegrees gives 52.0 °C; 4096000 kB total and
            // 2048000 kB available give 4000 MB and 2000 MB used; hw_params gives "PCM S16_LE
            // 48000 Hz 2 ch".
            device.file("/sys/class/display/mode", "2160p60hz\n")
                    .file("/sys/class/amhdmitx/amhdmitx0/hdr_status", "HDR10-GAMMA_ST2084\n")
                    .file("/proc/asound/card0/pcm0p/sub0/hw_params", "format: S16_LE\nchannels: 2\nrate: 48000 (48000/1)\n")
                    .file("/proc/stat", "cpu  100 0 100 800 0 0 0\ncpu0 1 2 3 4\n")
                    .file("/sys/class/thermal/thermal_zone0/temp", "52000\n")
                    .file("/proc/meminfo", "MemTotal: 4096000 kB\nMemAvailable: 2048000 kB\n")
                    .file("/proc/net/dev", "Inter-|\n lo: 5 0 0 0 0 0 0 0 5 0\n eth0: 2048000 1 0 0 0 0 0 0 1024 5 0\n");
            Screen.press(open(MainActivity.class, null), "SHOW / HIDE");
            Intent toggle = until(() -> shadowOf(app).getNextStartedService());
            assertEquals("info.syvolix.home.action.TOGGLE_OVERLAY", toggle.getAction());
            ServiceController<InfoOverlayService> service = service(toggle);
            // Waits until the network line for eth0 appears, which shows a full reading has been
            // drawn.
            String shown = until(() -> overlay(service.get()).contains("eth0") ? overlay(service.get()) : null);
            for (String part : new String[]{"2160p60hz", "HDR10-GAMMA_ST2084", "PCM S16_LE 48000 Hz 2 ch", "CPU         20 %",
                    "52.0 °C", "2000 / 4000 MB"}) assertTrue(shown, shown.contains(part));
            // Changing the mode file while the overlay is shown must show up in the next refresh.
            device.file("/sys/class/display/mode", "1080p50hz\n");
            waitFor(() -> overlay(service.get()).contains("1080p50hz"));

            // Yellow is bound to the overlay by default; it opens OverlayToggleActivity, which
            // finishes at once after asking the service to toggle.
            assertTrue(RemoteKeysService.run(app, "yellow"));
            Intent yellow = started();
            assertTrue(open(OverlayToggleActivity.class, yellow).isFinishing());
            // Delivers that toggle as start id 2 to the running service, which hides the overlay
            // and leaves no text.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertEquals("", overlay(service.get()));
            service.destroy();
        }
    }

    @Test public void openMenuAndRedOpenThePowerMenuWhoseEntriesActOverAdb() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device()) {
            Screen.press(open(MainActivity.class, null), "OPEN MENU");
            Intent command = until(() -> shadowOf(app).getNextStartedService());
            assertEquals("info.syvolix.home.POWER_MENU", command.getAction());
            // Handling POWER_MENU makes the service start PowerMenuActivity; the default red
            // binding opens it too.
            service(command).destroy();
            assertStarted(PowerMenuActivity.class);
            RemoteKeysService.run(app, "red");
            assertStarted(PowerMenuActivity.class);

            Activity menu = open(PowerMenuActivity.class, null);
            Screen.press(menu, "Reboot to recovery");
            // The menu finishes once the reboot command has gone over ADB.
            waitFor(menu::isFinishing);
            assertTrue(device.ran("reboot recovery"));
            menu = open(PowerMenuActivity.class, null);
            Screen.press(menu, "Screen saver");
            assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());
        }
    }

    @Test public void quickSettingsAndRecentsOpenFromTheirActionsAndRecentsClose() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device()) {
            // An array so the lambdas can replace the text; the dumpsys handler answers with its
            // current value.
            String[] recents = {"* Recent #0: Task{5a2 #12 type=standard A=10087:com.example.movies U=0}\n"
                    + "* Recent #1: Task{6b3 #1 type=home A=10010:com.example.launcher U=0}\n"
                    + "* Recent #2: Task{7c4 #15 type=standard A=10090:com.example.radio U=0}\n"};
            device.handle("dumpsys", (words, out) -> { out.append(recents[0]); return 0; });
            device.handle("am", (words, out) -> {
                // For "am force-stop <package>" words.get(2) is the package, so closing an app
                // removes its task line from later dumpsys answers.
                recents[0] = recents[0].replaceAll(".*" + words.get(2) + ".*\n", "");
                return null;
            });
            Activity settings = open(QuickSettingsActivity.class, RemoteActionValidator.parse(app, "syvolix:quick-settings"));
            Screen.press(settings, "Display");
            assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
            assertTrue(settings.isFinishing());

            Activity list = open(RecentAppsActivity.class, RemoteActionValidator.parse(app, "syvolix:recent-apps"));
            String text = until(() -> Screen.text(list).contains("radio") ? Screen.text(list) : null);
            // The home-type task is left out of the list, while standard tasks are shown.
            assertTrue(text, text.contains("com.example.movies") && !text.contains("launcher"));
            Screen.press(list, "com.example.movies");
            waitFor(() -> !Screen.text(list).contains("movies"));
            assertTrue(device.ran("am force-stop com.example.movies"));
            Screen.press(list, "Close all");
            waitFor(() -> Screen.text(list).contains("No recent apps."));
        }
    }

    @Test public void watchersAndAccessibilityRunBoundButtonsAndRefusedActionsToast() throws Exception {
        Stage.g2();
        try (AdbDevice device = Stage.device()) {
            // Counts getevent calls so only the first stream emits devices and key lines.
            int[] streams = {0};
            device.handle("getevent", (words, out) -> {
                // Green comes from the generic input device and the voice key from the named
                // remote, which only counts once the additional remote below is saved and enabled.
                if (streams[0]++ == 0) out.append("add device 1: /dev/input/event2\n  name:  \"Xiaomi RC\"\n"
                        + "add device 2: /dev/input/event3\n  name:  \"ir\"\n/dev/input/event3: EV_KEY  KEY_GREEN  DOWN\n"
                        + "/dev/input/event3: EV_KEY  KEY_GREEN  UP\n/dev/input/event2: EV_KEY  KEY_VOICECOMMAND  DOWN\n");
                return 0;
            });
            RemoteBindingStore store = new RemoteBindingStore(app);
            // Green is bound to a component that does not exist, so pressing it must toast the
            // validator's refusal; voice opens the recent-apps list.
            store.set("green", "intent:#Intent;component=com.example.gone/.Main;end");
            store.set("voice", "syvolix:recent-apps");
            new AdditionalRemoteStore(app).save("Xiaomi", new JSONObject().put("xiaomi", true).put("enabled", true));
            ServiceController<InfoOverlayService> service = service(null);
            assertStarted(RecentAppsActivity.class);
            assertTrue(LocalAdbKeyWatcher.connected);
            assertTrue(XiaomiVoiceWatcher.connected);
            assertEquals("No exported activity handles intent", ShadowToast.getTextOfLatestToast());
            service.destroy();
            // Destroying the service disconnects the key watcher.
            assertFalse(LocalAdbKeyWatcher.connected);

            RemoteKeysService keys = Robolectric.buildService(RemoteKeysService.class).create().get();
            keys.onServiceConnected();
            assertTrue(RemoteKeysService.connected);
            // A bound key is consumed and returns true; blue has no binding, so its key passes
            // through.
            assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
            assertFalse(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE)));
            assertStarted(PowerMenuActivity.class);
            keys.onUnbind(null);
            assertFalse(RemoteKeysService.connected);
        }
    }

    @Test public void remoteButtonsBindAnAppOrBuiltInThatPassesTheValidator() throws Exception {
        install("com.example.movies", "Movies", true);
        install("com.example.hidden", "Hidden", false);
        Activity screen = open(RemoteButtonsActivity.class, null);
        String text = Screen.text(screen);
        // Red and yellow have defaults; green and blue start empty.
        assertTrue(text, text.contains("Red: Power menu") && text.contains("Yellow: Info overlay") && text.contains("Green: Nothing"));
        // A non-exported activity is refused with a toast and the binding stays "Nothing", which
        // is why the same button label is used again.
        choose(screen, "Green: Nothing", "Hidden");
        assertEquals("No exported activity handles intent", ShadowToast.getTextOfLatestToast());
        choose(screen, "Green: Nothing", "Movies");
        choose(screen, "Blue: Nothing", "Picture settings");
        // Picture settings are refused while no activity handles ACTION_DISPLAY_SETTINGS in the
        // default category; once one is registered the same choice is accepted.
        assertEquals("Native picture settings are unavailable", ShadowToast.getTextOfLatestToast());
        install("com.example.settings", "Box settings", true);
        IntentFilter display = new IntentFilter(Settings.ACTION_DISPLAY_SETTINGS);
        display.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.settings", "com.example.settings.Main"), display);
        choose(screen, "Blue: Nothing", "Picture settings");
        text = Screen.text(screen);
        assertTrue(text, text.contains("Green: Movies") && text.contains("Blue: Picture settings"));
        RemoteKeysService.run(app, "green");
        assertEquals("com.example.movies.Main", name(started()));
    }

    @Test public void remoteButtonSetupOpensSettingsAndNavigateReachesTheRemoteButtonsPage() throws Exception {
        // Android hands window nodes and list fills only to a service that asks for them.
        XmlResourceParser config = app.getResources().getXml(R.xml.ctl_accessibility_service);
        while (config.next() != XmlResourceParser.START_TAG) continue;
        String android = "http://schemas.android.com/apk/res/android";
        assertTrue(config.getAttributeBooleanValue(android, "canRetrieveWindowContent", false));
        // The content-changed bit must be among the requested event types.
        assertTrue((config.getAttributeIntValue(android, "accessibilityEventTypes", 0) & AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) != 0);
        Stage.g2();
        Activity panel = open(MainActivity.class, null);
        ((ViewGroup) Screen.find(panel, "Remote button setup").getParent()).getChildAt(2).performClick();
        // Settings, then the broadcast's page (latest start first).
        assertStarted(RemoteButtonsActivity.class);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        RemoteKeysService keys = Robolectric.buildService(RemoteKeysService.class).create().get();
        keys.onServiceConnected();
        app.sendBroadcast(new Intent("info.syvolix.home.NAVIGATE_REMOTE_BUTTONS").setPackage(app.getPackageName()));
        Stage.settle(200);
        // No activity is started; the service instead walks Settings through window nodes, one
        // page per event.
        assertNull(shadowOf(app).getNextStartedActivity());
        AccessibilityNodeInfo remotes = settingsPage(keys, "Remotes & Accessories");
        AccessibilityNodeInfo buttons = settingsPage(keys, "Set up remote buttons");
        // The third call shows the target page again, and the checks below require each entry to
        // have been clicked exactly once.
        settingsPage(keys, "Set up remote buttons");
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(remotes).getPerformedActions());
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(buttons).getPerformedActions());
        keys.onUnbind(null);
    }

    @Test public void validatorRefusesUnsafeIntents() throws Exception {
        install("com.example.hidden", "Hidden", false);
        Intent selector = new Intent("a");
        selector.setSelector(new Intent("b"));
        // toUri with URI_INTENT_SCHEME yields "intent:" strings, the form bindings are stored in.
        int uri = Intent.URI_INTENT_SCHEME;
        String[][] cases = {{new Intent("a").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).toUri(uri), "Intent grants/selector forbidden"},
                {selector.toUri(uri), "Intent grants/selector forbidden"},
                {new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.mkv")).toUri(uri), "Unsupported URI scheme"},
                {"intent:#Intent;action=a;c.key=x;end", "Only primitive extras"},
                {new Intent().setClassName("com.example.hidden", "com.example.hidden.Main").toUri(uri),
                        "No exported activity handles intent"}};
        for (String[] refused : cases) {
            try {
                RemoteActionValidator.parse(app, refused[0]);
                // AssertionError is not an IllegalArgumentException, so an accepted case escapes
                // the catch and fails the test.
                throw new AssertionError("accepted " + refused[0]);
            } catch (IllegalArgumentException expected) {
                // The case's URI is the assertion message, so a failure names the intent.
                assertEquals(refused[0], refused[1], expected.getMessage());
            }
        }
    }

    @Test public void bindingDefaultsAndInstallerDefaultsBindRedAndYellow() {
        RemoteBindingStore store = new RemoteBindingStore(app);
        assertEquals("syvolix:power-menu", store.get("red"));
        // An empty string clears a binding, while installer defaults later set red and yellow back
        // and keep the green choice: "syvolix:power-menu syvolix:info-overlay syvolix:all-apps".
        store.set("red", "");
        store.set("green", "syvolix:all-apps");
        assertEquals("", store.get("red"));
        store.initializeInstallerDefaults(app);
        assertEquals("syvolix:power-menu syvolix:info-overlay syvolix:all-apps",
                store.get("red") + " " + store.get("yellow") + " " + store.get("green"));
    }

    /**
     * Registers a package with one activity under a leanback launcher filter; exported decides
     * whether the validator accepts intents to it.
     */
    private void install(String name, String label, boolean exported) {
        ActivityInfo activity = new ActivityInfo();
        activity.applicationInfo = new ApplicationInfo();
        activity.packageName = activity.applicationInfo.packageName = name;
        activity.applicationInfo.nonLocalizedLabel = label;
        activity.name = name + ".Main";
        activity.exported = exported;
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = activity.applicationInfo;
        var pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(name, activity.name), filter);
    }

    private static void choose(Activity screen, String button, String item) {
        Screen.press(screen, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // indexOf gives -1 when the item is not in the dialog's list.
        shadowOf(dialog).clickOnItem(List.of(shadowOf(dialog).getItems()).indexOf(item));
    }

    /** A Settings page with one clickable entry. */
    private static AccessibilityNodeInfo settingsPage(RemoteKeysService keys, String entry) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(entry);
        node.setClickable(true);
        shadowOf(root).addChild(node);
        shadowOf(keys).setRootInActiveWindow(root);
        keys.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        return node;
    }

    private ServiceController<InfoOverlayService> service(Intent intent) {
        // Creates the service and sends one start command with flags 0 and start id 1, carrying
        // the given intent or null.
        return Robolectric.buildService(InfoOverlayService.class, intent).create().startCommand(0, 1);
    }

    /**
     * A null value means not yet; polls 200 times with 100 ms waits, so about 20 s before failing.
     */
    static <T> T until(Supplier<T> next) {
        for (int wait = 0; wait < 200; wait++) {
            T value = next.get();
            if (value != null) return value;
            Stage.settle(100);
        }
        throw new AssertionError("nothing within 20 s");
    }

    static void waitFor(BooleanSupplier done) {
        // Maps false to null so until() keeps waiting until the condition holds.
        until(() -> done.getAsBoolean() ? true : null);
    }

    private Intent started() {
        return until(() -> shadowOf(app).getNextStartedActivity());
    }

    private void assertStarted(Class<?> activity) {
        assertEquals(activity.getName(), name(started()));
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static Activity open(Class<? extends Activity> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Returns the text of the last TextView the service has added to the window manager, or an
     * empty string when none is shown.
     */
    private static String overlay(InfoOverlayService service) {
        String text = "";
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews())
            if (view instanceof TextView) text = ((TextView) view).getText().toString();
        return text;
    }
}
