/*
 * Presses the panel's TEST button, which runs "getprop ro.product.model; id" over local ADB and
 * toasts the answer, then presses it again after the device is closed and expects an error toast.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.device.AdbDevice;

@RunWith(RobolectricTestRunner.class)
public class LocalAdbTest {
    @Test public void testButtonShowsTheDevicesAnswerOrAnError() throws Exception {
        Stage.g2();
        Activity panel;
        try (AdbDevice device = Stage.device()) {
            panel = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screen.press(panel, "TEST");
            // The command runs off the main thread, so the test waits before reading the toast.
            Stage.settle(2500);
            String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
            assertTrue(toast, toast.contains("RT-G2") && toast.contains("uid=2000(shell)"));
            assertTrue(device.commands().toString(), device.commands().toString().contains("getprop ro.product.model; id"));
        }
        // Clears the first toast so the second check cannot pass on it; by now try-with-resources
        // has closed the device.
        ShadowToast.reset();
        Screen.press(panel, "TEST");
        Stage.settle(2500);
        String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
        assertTrue(toast, toast.contains("Error"));
    }
}
