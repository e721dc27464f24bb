/*
 * Builds MenuDialog dialogs that, when the context is MainActivity, are registered with it and
 * have item activation routed through it. It can also move focus to a chosen grid item when the
 * dialog shows. With any other context it behaves like the plain builder.
 */
package info.syvolix.home;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;

import info.syvolix.g2modifier.MenuDialog;

/** Menu dialog builder whose dialogs and items the home activity tracks. */
final class StableDialog extends MenuDialog.Builder {
    private final MainActivity home;
    private int focus = -1;

    StableDialog(Context context) {
        super(context);
        // home is null outside MainActivity; every override below then falls back to the
        // superclass.
        home = context instanceof MainActivity ? (MainActivity) context : null;
    }

    /**
     * Overridden only to return StableDialog, so a chain such as icons(...).focusItem(...) still
     * compiles.
     */
    @Override public StableDialog icons(int... icons) {
        super.icons(icons);
        return this;
    }

    /** The grid item focused when the dialog shows. */
    StableDialog focusItem(int index) {
        // A negative index leaves the default focus.
        focus = index;
        return this;
    }

    @Override public AlertDialog create() {
        AlertDialog dialog = super.create();
        if (home != null) home.trackDialog(dialog, title);
        // The listener is attached only if focus is non-negative at create(). It reads the field
        // when the dialog shows, so a later focusItem call changes the item chosen.
        if (focus >= 0) dialog.setOnShowListener(shown -> {
            ViewGroup grid = dialog.getWindow().getDecorView().findViewWithTag("syvolix:menu-grid");
            // The grid is found by its tag. An index at or beyond the child count is ignored.
            if (grid != null && focus < grid.getChildCount()) grid.getChildAt(focus).requestFocus();
        });
        return dialog;
    }

    /** On Home, MainActivity decides whether the menu stays, closes or gives way. */
    @Override protected void activate(AlertDialog dialog, int index, Runnable action) {
        if (home != null) home.activateMenu(dialog, index, action);
        else super.activate(dialog, index, action);
    }
}
