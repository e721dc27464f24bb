package info.syvolix.g2modifier;

import android.content.Context;

/**
 * Themes and colours of the appearance scheme, the field "look-scheme" in prefs "home-v1":
 * 0 light, 1 dark (the default), 2 basic. Text stays light in every scheme, so even the light
 * scheme keeps mid-tone surfaces.
 */
public final class ColorScheme {
    private static final int[] THEMES = {
            R.style.ctl_Activity_Light, R.style.ctl_Activity_Dark, R.style.ctl_Activity_Basic};
    private static final int[] PANELS = {0xFF2B3440, 0xFF0B1020, 0xFF202124};
    private static final int[] SURFACES = {0xFF3C4856, 0xFF18203A, 0xFF303134};
    private static final int[] FOCUSED = {0xFF56667A, 0xFF2A3A66, 0xFF5F6368};

    private ColorScheme() {}

    /** An out-of-range or unreadable value gives the dark scheme. */
    static int scheme(Context context) {
        try {
            int value = context.getSharedPreferences("home-v1", Context.MODE_PRIVATE)
                    .getInt("look-scheme", 1);
            return value >= 0 && value < THEMES.length ? value : 1;
        } catch (ClassCastException flawed) {
            return 1;
        }
    }

    /** Set before super.onCreate so the window takes it. */
    public static int activityTheme(Context context) { return THEMES[scheme(context)]; }

    /** The background behind a screen's panels. */
    public static int panel(Context context) { return PANELS[scheme(context)]; }

    /** The fill of cards, panels and buttons, lighter while focused. */
    public static int surface(Context context, boolean focused) {
        return (focused ? FOCUSED : SURFACES)[scheme(context)];
    }
}
