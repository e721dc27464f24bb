package info.syvolix.g2modifier;

import android.widget.LinearLayout;

/** Arranges a panel's buttons as menu tiles. */
public final class MenuTiles {
    private MenuTiles() {}

    public static void group(LinearLayout panel, int icon) {}
}
