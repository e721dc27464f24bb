package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.BindException;
import java.util.function.Supplier;

import stubs.device.AdbDevice;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void activateGrantsOverAdbStartsTheServiceAfterBootAndStopClearsIt() throws Exception {
        Stage.g2();
        try (AdbDevice device = device()) {
            // The box's grant is what makes the permission read back as allowed.
            device.handle("cmd", (words, out) -> {
                if (words.contains("SYSTEM_ALERT_WINDOW") && words.contains("allow")) ShadowSettings.setCanDrawOverlays(true);
                return null;
            });
            Activity panel = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screen.press(panel, "START SERVICE");
            assertEquals(InfoOverlayService.class.getName(), until(() -> shadowOf(app).getNextStartedService()).getComponent().getClassName());
            assertEquals("allow", device.appop(app.getPackageName(), "SYSTEM_ALERT_WINDOW"));
            assertTrue(app.getSharedPreferences("home-control", 0).getBoolean("activated", false));
            ServiceController<InfoOverlayService> service = Robolectric.buildService(InfoOverlayService.class).create().startCommand(0, 1);
            assertTrue(InfoOverlayService.alive);
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

            new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(InfoOverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

            Screen.press(panel, "STOP");
            assertEquals(InfoOverlayService.class.getName(), until(() -> shadowOf(app).getNextStoppedService()).getComponent().getClassName());
            assertFalse(app.getSharedPreferences("home-control", 0).getBoolean("activated", true));
            service.destroy();
            assertFalse(InfoOverlayService.alive);
            new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(null, shadowOf(app).getNextStartedService());
        }
    }

    @Test public void showHideAndYellowToggleTheDeviceReadingsRefreshedWhileShown() throws Exception {
        Stage.g2();
        ShadowSettings.setCanDrawOverlays(true);
        try (AdbDevice device = device()) {
            device.file("/sys/class/display/mode", "2160p60hz\n")
                    .file("/sys/class/amhdmitx/amhdmitx0/hdr_status", "HDR10-GAMMA_ST2084\n")
                    .file("/proc/asound/card0/pcm0p/sub0/hw_params", "format: S16_LE\nchannels: 2\nrate: 48000 (48000/1)\n")
                    .file("/proc/stat", "cpu  100 0 100 800 0 0 0 0 0 0\ncpu0 1 2 3 4\n")
                    .file("/sys/class/thermal/thermal_zone0/temp", "52000\n")
                    .file("/proc/meminfo", "MemTotal:        4096000 kB\nMemFree:  10 kB\nMemAvailable:    2048000 kB\n")
                    .file("/proc/net/dev", "Inter-|\n face |bytes\n    lo: 5 0 0 0 0 0 0 0 5 0\n  eth0: 2048000 10 0 0 0 0 0 0 1024 5 0 0 0 0 0 0\n");
            Activity panel = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screen.press(panel, "SHOW / HIDE");
            Intent toggle = until(() -> shadowOf(app).getNextStartedService());
            assertEquals("info.syvolix.home.action.TOGGLE_OVERLAY", toggle.getAction());
            ServiceController<InfoOverlayService> service = Robolectric.buildService(InfoOverlayService.class, toggle).create().startCommand(0, 1);
            String shown = until(() -> overlay(service.get()).contains("eth0") ? overlay(service.get()) : null);
            for (String part : new String[]{"2160p60hz", "HDR10-GAMMA_ST2084", "PCM S16_LE 48000 Hz 2 ch", "CPU         20 %",
                    "52.0 °C", "2000 / 4000 MB", "eth0"}) assertTrue(shown, shown.contains(part));
            device.file("/sys/class/display/mode", "1080p50hz\n");
            until(() -> overlay(service.get()).contains("1080p50hz") ? true : null);

            // Yellow is bound to the overlay: its toggle activity hands the same action over.
            assertTrue(RemoteKeysService.run(app, "yellow"));
            Intent yellow = started(app);
            assertEquals(OverlayToggleActivity.class.getName(), yellow.getComponent().getClassName());
            assertTrue(Robolectric.buildActivity(OverlayToggleActivity.class, yellow).setup().get().isFinishing());
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertEquals("", overlay(service.get()));
            service.destroy();
        }
    }

    @Test public void openMenuAndRedOpenThePowerMenuWhoseEntriesActOverAdb() throws Exception {
        Stage.g2();
        try (AdbDevice device = device()) {
            Activity panel = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screen.press(panel, "OPEN MENU");
            Intent command = until(() -> shadowOf(app).getNextStartedService());
            assertEquals("info.syvolix.home.POWER_MENU", command.getAction());
            ServiceController<InfoOverlayService> service = Robolectric.buildService(InfoOverlayService.class, command).create().startCommand(0, 1);
            assertEquals(PowerMenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            service.destroy();
            RemoteKeysService.run(app, "red");
            assertEquals(PowerMenuActivity.class.getName(), started(app).getComponent().getClassName());

            Activity menu = Robolectric.buildActivity(PowerMenuActivity.class).setup().get();
            Screen.press(menu, "Reboot to recovery");
            Activity recovery = menu;
            until(() -> recovery.isFinishing() ? true : null);
            assertTrue(device.ran("reboot recovery"));
            menu = Robolectric.buildActivity(PowerMenuActivity.class).setup().get();
            Screen.press(menu, "Sleep");
            until(() -> device.ran("input keyevent KEYCODE_SLEEP") ? true : null);
            menu = Robolectric.buildActivity(PowerMenuActivity.class).setup().get();
            Screen.press(menu, "Screen saver");
            assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());
        }
    }

    @Test public void quickSettingsAndRecentsOpenFromTheirActionsAndRecentsClose() throws Exception {
        Stage.g2();
        try (AdbDevice device = device()) {
            String[] recents = {"  * Recent #0: Task{5a2c1d0 #12 type=standard A=10087:com.example.movies U=0 visible=true}\n"
                    + "  * Recent #1: Task{6b3 #1 type=home A=10010:com.example.launcher U=0}\n"
                    + "  * Recent #2: Task{7c4 #15 type=standard A=10090:com.example.radio U=0}\n"};
            device.handle("dumpsys", (words, out) -> { out.append(recents[0]); return 0; });
            device.handle("am", (words, out) -> {
                if (words.get(1).equals("force-stop")) recents[0] = recents[0].replaceAll(".*" + words.get(2).replace(".", "\\.") + ".*\n", "");
                return null;
            });
            Intent quick = RemoteActionValidator.parse(app, "syvolix:quick-settings");
            Activity settings = Robolectric.buildActivity(QuickSettingsActivity.class, quick).setup().get();
            Screen.press(settings, "Display");
            assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
            assertTrue(settings.isFinishing());

            Intent recent = RemoteActionValidator.parse(app, "syvolix:recent-apps");
            Activity list = Robolectric.buildActivity(RecentAppsActivity.class, recent).setup().get();
            String text = until(() -> Screen.text(list).contains("radio") ? Screen.text(list) : null);
            assertTrue(text, text.contains("com.example.movies") && text.contains("com.example.radio") && !text.contains("launcher"));
            Screen.press(list, "com.example.movies");
            until(() -> Screen.text(list).contains("movies") ? null : true);
            assertTrue(device.ran("am force-stop com.example.movies"));
            Screen.press(list, "Close all");
            until(() -> Screen.text(list).contains("No recent apps.") ? true : null);
            assertTrue(device.ran("am force-stop com.example.radio"));
        }
    }

    /** Stage.device(), waiting while another run on this machine holds the port. */
    static AdbDevice device() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return Stage.device();
            } catch (BindException busy) {
                if (attempt > 600) throw busy;
                Thread.sleep(200);
            }
        }
    }

    /** The first non-null answer of next, running the main looper up to 20 s while background work runs. */
    static <T> T until(Supplier<T> next) {
        for (int wait = 0; wait < 200; wait++) {
            T value = next.get();
            if (value != null) return value;
            Stage.settle(100);
        }
        throw new AssertionError("nothing within 20 s");
    }

    static Intent started(Application app) {
        return until(() -> shadowOf(app).getNextStartedActivity());
    }

    /** The overlay window's text, "" when none is shown. */
    private static String overlay(InfoOverlayService service) {
        String text = "";
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews())
            if (view instanceof TextView) text = ((TextView) view).getText().toString();
        return text;
    }
}
