package info.syvolix.home;

import android.content.Context;

import info.syvolix.g2modifier.MenuDialog;

/** Menu dialog builder whose dialogs and items the home activity tracks. */
final class StableDialog extends MenuDialog.Builder {
    StableDialog(Context context) {
        super(context);
    }

    @Override public StableDialog icons(int... icons) { return this; }

    StableDialog focusItem(int index) { return this; }
}
