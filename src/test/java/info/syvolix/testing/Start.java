/*
 * Stages the device, apps, Settings and the outside services, builds the named activity, then
 * replays the presses and prints the screen after each one. Order matters: identity, packages and
 * Settings are in place and the services seeded before the activity is built, so its first loads
 * find them. A press that starts another activity of the same package switches the run to it;
 * starts into other packages are only printed.
 */
package info.syvolix.testing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.device.AdbDevice;
import stubs.net.StandInHttps;
import stubs.reports.ReportServer;
import stubs.saver.GalleryHost;
import stubs.saver.QuoteServices;
import stubs.updates.UpdateServer;
import stubs.weather.OpenMeteo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: creates an Activity (-Dactivity, default Home) under Robolectric on the
 * accepted RockTek G2 identity as a debug build, with the stand-ins of stubs/ running, prints what
 * its screen shows, then presses each label of -Dpress (separated by |) and prints the toast and
 * the screen that follow. Not part of the test run: `mvn test -Dtest=Start -Dactivity=... -Dpress=...`.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
    @Test public void start() throws Exception {
        String name = System.getProperty("activity", "info.syvolix.home.MainActivity");
        // Short names are completed, e.g. -Dactivity=home.MainActivity becomes
        // info.syvolix.home.MainActivity; names starting with "info." are used as given.
        if (!name.startsWith("info.")) name = "info.syvolix." + name;
        Stage.g2();
        Apps.install();
        settings();
        // The adb device and the HTTPS server live for the whole run and are closed when it ends.
        try (AdbDevice device = Stage.device(); StandInHttps web = StandInHttps.start()) {
            seed(web);
            // setup() runs the full lifecycle through resume, unlike the partial home() of the
            // tests.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
            Stage.settle(1500);
            show(activity);
            // The default empty -Dpress splits into one empty label, which is skipped, so only the
            // first screen is printed.
            for (String label : System.getProperty("press", "").split("\\|")) {
                if (label.isEmpty()) continue;
                System.out.println("> press \"" + label + "\"");
                // The toast is reset before each press so only one shown by that press is printed.
                ShadowToast.reset();
                Screen.press(activity, label);
                // -Dwait sets how long each press may settle, in milliseconds, 3000 by default.
                Stage.settle(Long.getLong("wait", 3000));
                if (ShadowToast.getTextOfLatestToast() != null)
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                // Only the next started intent is taken per press.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    System.out.println("started: " + next);
                    // An intent without a component, or for another package, is printed but not
                    // followed.
                    if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                        // The new activity receives the started intent and replaces the one whose
                        // screen is printed; the old one is left as it is.
                        activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                                .asSubclass(Activity.class), next).setup().get();
                        Stage.settle(1500);
                    }
                }
                show(activity);
            }
        }
    }

    /** What the outside services answer in the start: weather cities, releases, quotes, gallery. */
    private static void seed(StandInHttps web) throws Exception {
        OpenMeteo.install(web).city("Kyiv", "Ukraine", 50.45, 30.52, 3.4, 3);
        UpdateServer updates = new UpdateServer(web);
        for (String app : new String[] {"home", "modifier", "stesh", "vision"})
            updates.release(app, 900, app.equals("home") ? "9.0.0-ugoos14" : "9.0", ("stand-in " + app).getBytes(), "Новая версия", "Нова версія", "New version");
        ReportServer.on(web);
        // Currency quotes are dated today and crypto quotes stamped with the current epoch
        // seconds, matching the clock of the run.
        QuoteServices.currencies(web, LocalDate.now().toString(), Map.of("USD", 1.0, "EUR", 0.92, "UAH", 41.5));
        QuoteServices.crypto(web, System.currentTimeMillis() / 1000, Map.of("bitcoin", new double[] {97000, 1.2}, "ethereum", new double[] {3400, -0.8}));
        // The gallery serves one image from the app's own assets under two paths; the path is
        // relative to the working directory, so the run must start from the project root.
        byte[] scene = Files.readAllBytes(Paths.get("src/main/assets/screensaver/space/01.png"));
        new GalleryHost(web).file("space/10.png", scene).file("nature/10.png", scene);
    }

    /** The box's own Settings app, whose picture settings the Control panel and remote buttons open. */
    private static void settings() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo activity = new ActivityInfo();
        PackageInfo info = new PackageInfo();
        // One ApplicationInfo is shared by the package and the activity, and the same package name
        // is set on all three.
        info.applicationInfo = activity.applicationInfo = new ApplicationInfo();
        info.packageName = activity.packageName = info.applicationInfo.packageName = "com.android.tv.settings";
        activity.name = "com.android.tv.settings.MainSettings";
        activity.exported = true;
        info.applicationInfo.nonLocalizedLabel = "Settings";
        packages.installPackage(info);
        packages.addOrUpdateActivity(activity);
        // Implicit activity starts resolve only to filters with CATEGORY_DEFAULT, so the
        // display-settings filter carries it.
        IntentFilter display = new IntentFilter(Settings.ACTION_DISPLAY_SETTINGS);
        display.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(new ComponentName(info.packageName, activity.name), display);
    }

    private static void show(Activity activity) {
        // A finishing activity is marked, so a press that closed the screen shows in the output.
        System.out.println("=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.print(Screen.text(activity));
        System.out.println("===");
    }
}
