/*
 * Restyles buttons already in a panel as menu tiles, reusing MenuDialog's icon strip and focus
 * painting.
 */
package info.syvolix.g2modifier;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Arranges a panel's buttons as menu tiles. */
public final class MenuTiles {
    private MenuTiles() {}

    /** Gives every button of the panel the menu look and the icon cell on its left. */
    public static void group(LinearLayout panel, int icon) {
        for (int index = 0; index < panel.getChildCount(); index++) {
            View child = panel.getChildAt(index);
            // Only direct children that are Buttons change; other views and nested layouts are
            // left alone.
            if (!(child instanceof Button)) continue;
            Button button = (Button) child;
            // Every button gets the same cell as its own drawable, 28 dp square.
            Drawable image = MenuDialog.icon(panel.getContext(), icon);
            if (image != null) {
                int size = Math.round(28 * panel.getResources().getDisplayMetrics().density);
                image.setBounds(0, 0, size, size);
                button.setCompoundDrawables(image, null, null, null);
            }
            // Painted with the current focus, so a button that already holds focus shows the
            // focused look at once.
            MenuDialog.paint(button, button.hasFocus());
            button.setOnFocusChangeListener(MenuDialog::paint);
        }
    }
}
