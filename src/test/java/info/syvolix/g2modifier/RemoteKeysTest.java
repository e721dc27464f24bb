package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.device.AdbDevice;

@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void watchersAndAccessibilityRunBoundButtonsAndRefusedActionsToast() throws Exception {
        Stage.g2();
        try (AdbDevice device = OverlayServiceTest.device()) {
            int[] streams = {0};
            device.handle("getevent", (words, out) -> {
                if (streams[0]++ == 0) out.append("add device 1: /dev/input/event2\n  name:     \"Xiaomi RC\"\n"
                        + "add device 2: /dev/input/event3\n  name:     \"box-ir\"\n"
                        + "/dev/input/event3: EV_KEY       KEY_GREEN            DOWN\n"
                        + "/dev/input/event3: EV_KEY       KEY_GREEN            UP\n"
                        + "/dev/input/event2: EV_KEY       KEY_VOICECOMMAND     DOWN\n");
                return 0;
            });
            RemoteBindingStore store = new RemoteBindingStore(app);
            store.set("green", "intent:#Intent;component=com.example.gone/.Main;end");
            store.set("voice", "syvolix:recent-apps");
            new AdditionalRemoteStore(app).save("Xiaomi", new JSONObject().put("xiaomi", true).put("enabled", true));
            ServiceController<InfoOverlayService> service = Robolectric.buildService(InfoOverlayService.class).create();
            assertEquals(RecentAppsActivity.class.getName(), OverlayServiceTest.started(app).getComponent().getClassName());
            assertTrue(LocalAdbKeyWatcher.connected);
            assertTrue(XiaomiVoiceWatcher.connected);
            assertEquals("No exported activity handles intent", ShadowToast.getTextOfLatestToast());
            service.destroy();
            assertFalse(LocalAdbKeyWatcher.connected);

            RemoteKeysService keys = Robolectric.buildService(RemoteKeysService.class).create().get();
            keys.onServiceConnected();
            assertTrue(RemoteKeysService.connected);
            assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
            assertFalse(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE)));
            assertEquals(PowerMenuActivity.class.getName(), OverlayServiceTest.started(app).getComponent().getClassName());
            keys.onUnbind(null);
            assertFalse(RemoteKeysService.connected);
        }
    }

    @Test public void remoteButtonsBindAnAppOrBuiltInThatPassesTheValidator() throws Exception {
        install("com.example.movies", "Movies", true);
        install("com.example.hidden", "Hidden", false);
        Activity screen = Robolectric.buildActivity(RemoteButtonsActivity.class).setup().get();
        String text = Screen.text(screen);
        assertTrue(text, text.contains("Red: Power menu") && text.contains("Yellow: Info overlay") && text.contains("Green: Nothing"));
        choose(screen, "Green: Nothing", "Hidden");
        assertEquals("No exported activity handles intent", ShadowToast.getTextOfLatestToast());
        choose(screen, "Green: Nothing", "Movies");
        choose(screen, "Blue: Nothing", "Recent apps");
        text = Screen.text(screen);
        assertTrue(text, text.contains("Green: Movies") && text.contains("Blue: Recent apps"));
        RemoteKeysService.run(app, "green");
        assertEquals("com.example.movies.Main", OverlayServiceTest.started(app).getComponent().getClassName());

        Screen.press(screen, "Xiaomi voice remote: off");
        assertTrue(Screen.text(screen).contains("Xiaomi voice remote: on"));
        AdditionalRemoteStore remotes = new AdditionalRemoteStore(app);
        assertEquals(List.of("Xiaomi"), remotes.saved());
        assertTrue(remotes.read("Xiaomi").getBoolean("enabled"));
    }

    @Test public void remoteButtonSetupOpensSettingsAndNavigateReachesTheRemoteButtonsPage() {
        Stage.g2();
        Activity panel = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) Screen.find(panel, "Remote button setup").getParent()).getChildAt(2).performClick();
        // Settings opens first; the broadcast's page then starts on top (the latest start comes first).
        assertEquals(RemoteButtonsActivity.class.getName(), OverlayServiceTest.started(app).getComponent().getClassName());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        RemoteKeysService keys = Robolectric.buildService(RemoteKeysService.class).create().get();
        keys.onServiceConnected();
        app.sendBroadcast(new Intent("info.syvolix.home.NAVIGATE_REMOTE_BUTTONS").setPackage(app.getPackageName()));
        Stage.settle(200);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        AccessibilityNodeInfo remotes = settingsPage(keys, "Remotes & Accessories");
        AccessibilityNodeInfo buttons = settingsPage(keys, "Set up remote buttons");
        settingsPage(keys, "Set up remote buttons");
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(remotes).getPerformedActions());
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(buttons).getPerformedActions());
        keys.onUnbind(null);
    }

    @Test public void validatorRefusesUnsafeIntents() throws Exception {
        install("com.example.hidden", "Hidden", false);
        Intent selector = new Intent("a");
        selector.setSelector(new Intent("b"));
        String[][] cases = {
                {"", "Empty/oversized intent"},
                {new Intent("a").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).toUri(Intent.URI_INTENT_SCHEME), "Intent grants/selector forbidden"},
                {selector.toUri(Intent.URI_INTENT_SCHEME), "Intent grants/selector forbidden"},
                {new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.mkv")).toUri(Intent.URI_INTENT_SCHEME), "Unsupported URI scheme"},
                {"intent:#Intent;action=a;c.key=x;end", "Only primitive extras"},
                {new Intent().setClassName("com.example.hidden", "com.example.hidden.Main").toUri(Intent.URI_INTENT_SCHEME),
                        "No exported activity handles intent"}};
        for (String[] refused : cases) {
            try {
                RemoteActionValidator.parse(app, refused[0]);
                throw new AssertionError("accepted " + refused[0]);
            } catch (IllegalArgumentException expected) {
                assertEquals(refused[0], refused[1], expected.getMessage());
            }
        }
    }

    @Test public void bindingDefaultsAndInstallerDefaultsBindRedAndYellow() {
        RemoteBindingStore store = new RemoteBindingStore(app);
        assertEquals("syvolix:power-menu", store.get("red"));
        assertEquals("syvolix:info-overlay", store.get("yellow"));
        assertEquals("", store.get("green"));
        store.set("red", "");
        store.set("green", "syvolix:all-apps");
        assertEquals("", store.get("red"));
        store.initializeInstallerDefaults(app);
        assertEquals("syvolix:power-menu", store.get("red"));
        assertEquals("syvolix:info-overlay", store.get("yellow"));
        assertEquals("syvolix:all-apps", store.get("green"));
    }

    private void install(String name, String label, boolean exported) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = name;
        application.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = name;
        activity.name = name + ".Main";
        activity.exported = exported;
        activity.applicationInfo = application;
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = application;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(name, activity.name), filter);
    }

    private static void choose(Activity screen, String button, String item) {
        Screen.press(screen, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(List.of(shadowOf(dialog).getItems()).stream().map(CharSequence::toString).toList().indexOf(item));
    }

    /** Shows a Settings page with one clickable entry and reports its window change. */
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
}
