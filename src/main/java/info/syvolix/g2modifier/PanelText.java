/*
 * Shared helpers for the control screens: localize picks one of three texts by the current system
 * language, and button and column build the views those screens are made of.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Texts (Ukrainian, Russian or English by the system language) and buttons of the control screens. */
final class PanelText {
    private PanelText() {}

    /**
     * The argument order is Russian, Ukrainian, English; any language other than uk or ru gets
     * English.
     */
    static String localize(String ru, String uk, String en) {
        String language = Locale.getDefault().getLanguage();
        return "uk".equals(language) ? uk : "ru".equals(language) ? ru : en;
    }

    /** A D-pad focusable button on the scheme's surface, lighter while focused. */
    static Button button(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setFocusable(true);
        // Uses a flat color, without MenuDialog's rounded corners or stroke.
        button.setBackgroundColor(ColorScheme.surface(context, false));
        button.setOnFocusChangeListener((v, focused) -> v.setBackgroundColor(ColorScheme.surface(context, focused)));
        return button;
    }

    /** A padded vertical column of a control screen, headed by its title. */
    static LinearLayout column(Context context, String title) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // The padding is in raw pixels, not scaled by density, while the text size 26 is in sp.
        column.setPadding(48, 28, 48, 28);
        TextView heading = new TextView(context);
        heading.setText(title);
        heading.setTextSize(26);
        column.addView(heading);
        return column;
    }
}
