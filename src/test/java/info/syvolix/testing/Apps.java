/*
 * Registers six launchable apps in Robolectric's package manager and a TV provider with one
 * channel for the Cinema app, so launcher rows have something to list. component builds the
 * flattened names that install registers and that tests compare with what Home stores.
 */
package info.syvolix.testing;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.tv.TvStandIn;

import static org.robolectric.Shadows.shadowOf;

/** A device with a few launchable apps, one of which publishes a preview channel. */
public final class Apps {
    public static final String[] LABELS = {"Cinema", "Music", "News", "Radio", "Sports", "Weather"};

    private Apps() {}

    /** Component of the app labelled label, as Home stores it. */
    public static String component(String label) {
        // Lower-casing gives the package, e.g. "Cinema" becomes
        // org.example.cinema/org.example.cinema.Main; the class name repeats the package.
        String name = "org.example." + label.toLowerCase();
        return name + "/" + name + ".Main";
    }

    /** Installs the apps and the TV provider; returns the provider (Cinema has a channel). */
    public static TvStandIn install() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String label : LABELS) {
            ComponentName component = ComponentName.unflattenFromString(component(label));
            PackageInfo info = new PackageInfo();
            info.packageName = component.getPackageName();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            // The label is set on both the application and the activity, so either lookup shows
            // it.
            info.applicationInfo.nonLocalizedLabel = label;
            packages.installPackage(info);
            ActivityInfo activity = packages.addActivityIfNotPresent(component);
            activity.nonLocalizedLabel = label;
            activity.exported = true;
            // MAIN with LAUNCHER is what makes each activity count as launchable.
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(component, launcher);
        }
        TvStandIn tv = TvStandIn.register();
        long channel = tv.channel("org.example.cinema", "Cinema picks");
        // Both programs open the Cinema main activity; the intent's .Main is relative to its
        // package and matches component("Cinema").
        tv.program(channel, "Night train", "intent:#Intent;component=org.example.cinema/.Main;end");
        tv.program(channel, "Sea story", "intent:#Intent;component=org.example.cinema/.Main;end");
        return tv;
    }
}
