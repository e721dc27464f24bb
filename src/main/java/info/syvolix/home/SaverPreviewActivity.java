package info.syvolix.home;

import android.app.Activity;

/**
 * Shows the screensaver now, through SaverRenderer.
 */
public final class SaverPreviewActivity extends Activity {
}
