/*
 * Builds the sorted list of launchable activities to show on the home screen. It queries leanback
 * launcher activities first, then plain launcher activities, and skips this app's own package and
 * the plain launcher activities of any package that already gave a leanback one. Entries are keyed
 * by flattened component name in an insertion-ordered map, so the first hit for a component wins.
 * Artwork is fetched through ImageCache with a banner-then-icon loader. signature folds a list
 * into one string so two catalogue snapshots can be compared.
 */
package info.syvolix.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Reads only Android's normally exposed launcher activities; it never invokes apps or clears data. */
public final class AppCatalog {
    /**
     * Returns a new list on each call, sorted by lower-cased label; for example "zoo" and "Alpha"
     * come back as "Alpha", "zoo".
     */
    public static List<AppEntry> load(Context context) {
        PackageManager packages = context.getPackageManager();
        Map<String, AppEntry> entries = new LinkedHashMap<>();
        Set<String> leanbackPackages = new HashSet<>();
        // Leanback activities first; a package that has one skips its plain launcher activities.
        String[] categories = {
                Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER};
        for (String category : categories) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(category);
            for (ResolveInfo app : packages.queryIntentActivities(launcher, 0)) {
                // && binds tighter than ||, so the skip happens for our own package on either
                // pass, or on the plain launcher pass for a package already recorded during the
                // leanback pass; this is why the categories array lists leanback first.
                if (app.activityInfo.packageName.equals(context.getPackageName())
                        || category.equals(Intent.CATEGORY_LAUNCHER)
                        && leanbackPackages.contains(app.activityInfo.packageName)) continue;
                if (category.equals(Intent.CATEGORY_LEANBACK_LAUNCHER))
                    leanbackPackages.add(app.activityInfo.packageName);
                ComponentName component = new ComponentName(
                        app.activityInfo.packageName, app.activityInfo.name);
                String id = component.flattenToString();
                // A component already present keeps its first entry, and its icon is not loaded
                // again.
                if (entries.containsKey(id)) continue;
                // The cache lookup takes the package and the component id; the supplied loader
                // returns the activity banner when there is one, else the resolved icon.
                Drawable image = ImageCache.get(context).appIcon(
                        app.activityInfo.packageName, id, () -> {
                    // Prefer the banner, fall back to the icon.
                    Drawable banner = app.activityInfo.loadBanner(packages);
                    return banner != null ? banner : app.loadIcon(packages);
                });
                entries.put(id, new AppEntry(
                        id, app.loadLabel(packages).toString(), image));
            }
        }
        List<AppEntry> list = new ArrayList<>(entries.values());
        // List.sort is stable, so labels that compare equal keep their query order.
        list.sort(Comparator.comparing(item -> item.label.toLowerCase(Locale.ROOT)));
        return list;
    }

    /**
     * One "component\nlabel\n" pair per entry, in list order, so any change in order, component or
     * label changes the string.
     */
    static String signature(List<AppEntry> apps) {
        StringBuilder builder = new StringBuilder();
        for (AppEntry app : apps)
            builder.append(app.component).append('\n').append(app.label).append('\n');
        return builder.toString();
    }

    /**
     * Immutable holder; component is the ComponentName.flattenToString form used as the entry's
     * key and as the value stored in favourites.
     */
    public static final class AppEntry {
        public final String component;
        public final String label;
        public final Drawable image;

        AppEntry(String component, String label, Drawable image) {
            this.component = component;
            this.label = label;
            this.image = image;
        }
    }
}
