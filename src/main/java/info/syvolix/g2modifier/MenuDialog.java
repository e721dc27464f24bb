package info.syvolix.g2modifier;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/** Dialog look shared by the menus: items form a grid of icon tiles. */
public final class MenuDialog {
    private MenuDialog() {}

    public static void paint(View view, boolean focused) { throw new UnsupportedOperationException("pending #3"); }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }

        public Builder icons(int... icons) { return this; }
    }
}
