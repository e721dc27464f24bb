package info.syvolix.g2modifier;

import android.app.Activity;
import android.os.Bundle;

public final class RemoteButtonsActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        throw new UnsupportedOperationException("pending #8");
    }
}
