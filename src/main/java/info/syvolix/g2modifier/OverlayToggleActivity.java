/*
 * Forwards the overlay toggle to InfoOverlayService as a foreground-service start and finishes at
 * once, without a screen.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The built-in action syvolix:info-overlay: hands the toggle to the overlay service and closes. */
public final class OverlayToggleActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Android requires a service started this way to call startForeground soon after.
        startForegroundService(new Intent(this, InfoOverlayService.class)
                .setAction("info.syvolix.home.action.TOGGLE_OVERLAY"));
        finish();
    }
}
