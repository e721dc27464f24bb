package info.syvolix.home;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** Leading controls of a row; its focusable icon opens the row menu. */
final class ChannelRowControls extends LinearLayout {
    View icon;

    ChannelRowControls(Context context) {
        super(context);
        throw new UnsupportedOperationException("pending #3");
    }
}
