package info.syvolix.testing;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import stubs.device.AdbDevice;
import stubs.net.StandInHttps;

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
        if (!name.startsWith("info.")) name = "info.syvolix." + name;
        Stage.g2();
        Apps.install();
        try (AdbDevice device = Stage.device(); StandInHttps web = StandInHttps.start()) {
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
            Stage.settle(1500);
            show(activity);
            for (String label : System.getProperty("press", "").split("\\|")) {
                if (label.isEmpty()) continue;
                System.out.println("> press \"" + label + "\"");
                ShadowToast.reset();
                Screen.press(activity, label);
                Stage.settle(Long.getLong("wait", 3000));
                if (ShadowToast.getTextOfLatestToast() != null)
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    System.out.println("started: " + next);
                    if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                        activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                                .asSubclass(Activity.class), next).setup().get();
                        Stage.settle(1500);
                    }
                }
                show(activity);
            }
        }
    }

    private static void show(Activity activity) {
        System.out.println("=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.print(Screen.text(activity));
        System.out.println("===");
    }
}
