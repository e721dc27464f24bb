package info.syvolix.home;

import android.graphics.Bitmap;

import java.io.File;

/**
 * The custom wallpaper the user imported into the app's own storage.
 */
final class WallpaperImporter {
    WallpaperImporter(MainActivity activity) {
        throw new UnsupportedOperationException("pending #4");
    }

    File file() {
        throw new UnsupportedOperationException("pending #4");
    }

    Bitmap load() {
        throw new UnsupportedOperationException("pending #4");
    }
}
