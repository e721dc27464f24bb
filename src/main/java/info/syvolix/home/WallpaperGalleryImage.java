package info.syvolix.home;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Decodes one gallery scene sized for the display.
 */
final class WallpaperGalleryImage {
    private WallpaperGalleryImage() {}

    static Bitmap decode(Context context, SaverGallery.Scene scene, int width, int height) throws IOException {
        throw new UnsupportedOperationException("pending #4");
    }
}
