/*
 * Checks that on a device identity matching no supported profile, both the control panel and the
 * home launcher open to their refusal screens and not to their normal content.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockedScreenTest {
    @Test public void unknownDeviceSeesOnlyTheBlockedScreens() {
        // Identity values that match no supported profile.
        Stage.identity("Acme", "Unknown box", "generic", "generic");
        String control = Screen.text(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(control, control.contains("Profile blocked"));
        // The home activity is opened as if asked to show its apps, and its window is given focus
        // before its text is read.
        String home = Screen.text(Robolectric.buildActivity(info.syvolix.home.MainActivity.class, new Intent()
                .putExtra("info.syvolix.home.OPEN_APPS", true)).setup().windowFocusChanged(true).get());
        assertTrue(home, home.contains("Acme Home: unsupported device"));
    }
}
