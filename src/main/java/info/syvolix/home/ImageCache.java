/*
 * Keeps one drawable per component string for the whole process. icons holds the artwork, and
 * packages records which package each cached component belongs to. Removing a package's entries
 * uses that record, and trimMemory empties both maps.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Process-wide cache of app artwork, by component. */
final class ImageCache {
    private static ImageCache instance;
    private final Map<String, Drawable> icons = new HashMap<>();
    private final Map<String, String> packages = new HashMap<>();

    /**
     * The context is not used; the single instance is created lazily under the class lock.
     */
    static synchronized ImageCache get(Context context) {
        if (instance == null) instance = new ImageCache();
        return instance;
    }

    /** The cached artwork, else the loader's, which is kept unless null. */
    Drawable appIcon(String packageName, String component, Supplier<Drawable> loader) {
        synchronized (this) {
            Drawable cached = icons.get(component);
            if (cached != null) return cached;
        }
        Drawable loaded = loader.get();
        if (loaded == null) return null;
        synchronized (this) {
            icons.put(component, loaded);
            packages.put(component, packageName);
        }
        return loaded;
    }

    /** Drops the artwork of every component of the package, after it was updated or removed. */
    synchronized void invalidatePackage(String packageName) {
        // Removing through the entry set's iterator also drops each matching icon, keeping the two
        // maps in step.
        packages.entrySet().removeIf(entry -> {
            if (!entry.getValue().equals(packageName)) return false;
            icons.remove(entry.getKey());
            return true;
        });
    }

    /** Frees all artwork; the next catalogue load fetches it again. */
    synchronized void trimMemory() {
        icons.clear();
        packages.clear();
    }
}
