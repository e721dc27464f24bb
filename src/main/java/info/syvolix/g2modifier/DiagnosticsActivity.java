package info.syvolix.g2modifier;

import android.app.Activity;

public final class DiagnosticsActivity extends Activity {
}
