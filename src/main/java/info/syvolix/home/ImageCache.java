package info.syvolix.home;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.function.Supplier;

/** Process-wide cache of app artwork. */
final class ImageCache {
    static ImageCache get(Context context) { throw new UnsupportedOperationException("pending #3"); }

    Drawable appIcon(String packageName, String component, Supplier<Drawable> loader) { throw new UnsupportedOperationException("pending #3"); }

    void invalidatePackage(String packageName) { throw new UnsupportedOperationException("pending #3"); }

    void trimMemory() { throw new UnsupportedOperationException("pending #3"); }
}
