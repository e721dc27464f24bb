/*
 * Reads the language saved in private preferences and applies it to a context's resources and the
 * process default locale. It also resolves the language in effect, always one of uk, en or ru, for
 * code that picks its own texts.
 */
package info.syvolix.home;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app language chosen in the Home settings, kept in prefs "home-language" under "language",
 * the same value UpdateActivity reads. Only "uk", "en" and "ru" are honoured; an absent or other
 * value keeps the system configuration.
 */
public final class HomeLanguage {
    private static final List<String> SUPPORTED = Arrays.asList("uk", "en", "ru");

    private HomeLanguage() {}

    /**
     * Gives "" when nothing is stored. A value of another type under the key throws
     * ClassCastException, which also reads as "", so a damaged preference never fails a caller.
     */
    private static String stored(Context context) {
        try {
            return context.getSharedPreferences("home-language", Context.MODE_PRIVATE)
                    .getString("language", "");
        } catch (ClassCastException flawed) {
            return "";
        }
    }

    /**
     * Updates the context's resources in place, so it must run before views read any string; for
     * an activity that is before super.onCreate.
     */
    @SuppressWarnings("deprecation")
    public static void apply(Context context) {
        String language = stored(context);
        // "" and any unlisted tag return here, leaving the resources and the default locale as
        // they are.
        if (!SUPPORTED.contains(language)) return;
        Locale locale = Locale.forLanguageTag(language);
        // This also changes the process-wide default, which later locale-sensitive formatting
        // uses.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // The configuration is copied, so the resources' own object stays unchanged until
        // updateConfiguration applies the copy.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** The stored choice, else the resources' language; anything but uk or ru gives en. */
    public static String language(Context context) {
        String language = stored(context);
        if (SUPPORTED.contains(language)) return language;
        // With no usable stored choice, the first resource locale decides; for example de-DE gives
        // "de", which falls through to "en".
        language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return language.equals("uk") || language.equals("ru") ? language : "en";
    }
}
