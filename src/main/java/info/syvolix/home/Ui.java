/*
 * Static helpers that build the plain views, buttons and backgrounds used across the home screens.
 * Densities come from the context's display metrics, and focus visuals come from Appearance.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.TextView;

/** Small view factories shared by the home screens. */
public final class Ui {
    private Ui() {}

    /** Converts dp to pixels, rounded; 46 at density 2.0 gives 92. */
    public static int dp(Context context, int value) {
        // The float product is rounded to the nearest whole pixel.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** White text of the given size in sp. */
    public static TextView text(Context context, String value, int size) {
        TextView view = new TextView(context);
        view.setText(value);
        // setTextSize with a bare number takes scaled pixels (sp).
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * A focusable button with the shared focus visual of Appearance; a click runs the action.
     */
    public static Button button(Context context, String label, Runnable action) {
        Appearance.ActionButton button = new Appearance.ActionButton(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setFocusable(true);
        // A click only runs the action; the button does nothing else on click.
        button.setOnClickListener(view -> action.run());
        // The button is repainted through Appearance on every focus change, which replaces any
        // focus listener set before.
        button.setOnFocusChangeListener((view, focused) -> Appearance.paint(view, focused, false));
        return button;
    }

    /** A plain fill with corners of the given radius in pixels. */
    public static Drawable bg(int colour, int radius) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(colour);
        // The radius is in pixels, so callers pass a value already converted, for example with
        // dp().
        fill.setCornerRadius(radius);
        return fill;
    }
}
