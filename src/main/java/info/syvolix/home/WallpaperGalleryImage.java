/*
 * Decodes an image in two passes: first only its size, then its pixels at a reduced sample factor.
 * A Source is opened once per pass. The scene overload chooses between a bundled asset and a
 * downloaded file, and both overloads return a bitmap near the requested width and height.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes one gallery scene sized for the display.
 */
final class WallpaperGalleryImage {
    private WallpaperGalleryImage() {}

    /**
     * Each call must return a fresh stream from the start, because decode opens the source twice.
     */
    interface Source { InputStream open() throws IOException; }

    /** Bundled scenes are read from assets/screensaver, downloaded ones from their local file. */
    static Bitmap decode(Context context, SaverGallery.Scene scene, int width, int height) throws IOException {
        // Scenes marked bundled come from assets under "screensaver/"; all others come from the
        // local file the scene names.
        return decode(() -> scene.bundled ? context.getAssets().open("screensaver/" + scene.file)
                : new FileInputStream(scene.local(context)), width, height);
    }

    /** Reads the size first, then decodes with the sample factor of WeatherPhotoPolicy. */
    static Bitmap decode(Source source, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = source.open()) { BitmapFactory.decodeStream(input, null, options); }
        // When the bounds pass finds no image, the width stays unset, and the method fails before
        // any pixels are decoded.
        if (options.outWidth <= 0) throw new IOException("Not an image");
        // The sample factor from WeatherPhotoPolicy shrinks the decode according to the image and
        // target sizes.
        options.inSampleSize = WeatherPhotoPolicy.sample(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        // The second pass reads a new stream and may still return null if the decoder gives up.
        try (InputStream input = source.open()) { return BitmapFactory.decodeStream(input, null, options); }
    }
}
