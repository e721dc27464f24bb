package info.syvolix.g2modifier;

import android.app.Activity;

public final class NativePictureActivity extends Activity {
}
