/*
 * Opens the native picture settings only when DeviceGuard trusts the device, and toasts the error
 * Result otherwise. The activity always finishes in onCreate, so it never shows a screen of its
 * own.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/** Opens the native picture settings for a remote key, or says why not, and closes. */
public final class NativePictureActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LocalAdbShell.Result result;
        try {
            result = DeviceGuard.isTrusted(this) ? SafeActivityLaunch.open(this, RemotePanelActions.nativePicture(this))
                    : new LocalAdbShell.Result(1, "Device not authorized");
        } catch (RuntimeException missing) {
            result = new LocalAdbShell.Result(1, missing.getMessage());
        }
        if (!result.ok()) Toast.makeText(this, result.output, Toast.LENGTH_LONG).show();
        finish();
    }
}
