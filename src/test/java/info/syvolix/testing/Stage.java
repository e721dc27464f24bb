/*
 * Puts Robolectric's Build values and the application's debug flag into the state Home expects,
 * starts an AdbDevice reporting the same identity, and pumps the main looper for a wall-clock
 * time. settle is how every test waits for work that other threads post back to the main thread.
 */
package info.syvolix.testing;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import stubs.device.AdbDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Sets the device up as the tests and the start run it: an accepted identity, a debug build. */
public final class Stage {
    private Stage() {}

    /** RockTek G2, the identity DeviceGuard names, as the device reports it. */
    public static void g2() {
        identity("RockTek", "RT-G2", "SEI804RT", "YYJ");
    }

    public static void identity(String brand, String model, String product, String device) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        ShadowBuild.setProduct(product);
        ShadowBuild.setDevice(device);
        // Every identity also marks the app debuggable.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** The stand-in device's adbd on 127.0.0.1 at the port LauncherDeviceRules names, started. */
    public static AdbDevice device() throws java.io.IOException {
        // The device reports whatever identity is set, so identity or g2 must run first; the
        // device comes back started and the caller closes it.
        return new AdbDevice().identity(android.os.Build.BRAND, android.os.Build.MODEL, android.os.Build.PRODUCT,
                android.os.Build.DEVICE, android.os.Build.VERSION.SDK_INT).start();
    }

    /** Runs the main looper until the work that background threads post to it has settled. */
    public static void settle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        do {
            // Idling in 20 ms steps runs posted tasks while background threads get time to post
            // more; the last idle catches what arrived during the final sleep. An interrupt
            // returns at once, without that last idle.
            looper.idle();
            try { Thread.sleep(20); } catch (InterruptedException stop) { return; }
        } while (System.currentTimeMillis() < end);
        looper.idle();
    }
}
