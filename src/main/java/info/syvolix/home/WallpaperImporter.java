/*
 * Owns the two files in the app's private storage that hold an imported wallpaper image and video.
 * load() decodes the image at display size and returns null on any failure. copy() streams a
 * picked document into a target file through a ".part" file and renames it into place, so the old
 * file survives a failed copy.
 */
package info.syvolix.home;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The custom wallpaper the user imported into the app's own storage.
 */
final class WallpaperImporter {
    private final MainActivity activity;

    WallpaperImporter(MainActivity activity) {
        this.activity = activity;
    }

    File file() {
        // Fixed name in the app's files directory; the same path is used for writing and reading.
        return new File(activity.getFilesDir(), "wallpaper-custom");
    }

    File video() {
        return new File(activity.getFilesDir(), "wallpaper-video");
    }

    /** Null when there is no readable image. */
    Bitmap load() {
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        try {
            // Decodes at the display's pixel size. A missing file, an unreadable image or running
            // out of memory all end in null.
            return WallpaperGalleryImage.decode(() -> new FileInputStream(file()),
                    display.widthPixels, display.heightPixels);
        } catch (IOException | OutOfMemoryError failed) {
            Log.w("TZWallpaper", "Custom wallpaper unreadable", failed);
            return null;
        }
    }

    /**
     * Copies the picked document into target through a temporary file, so a failed copy keeps the
     * previous one. Blocking: call it off the main thread.
     */
    void copy(Uri uri, File target) throws IOException {
        // The partial file sits next to the target, so the rename stays in the same directory.
        File partial = new File(target.getPath() + ".part");
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(partial)) {
            // A null stream from the resolver is treated as a document with no data.
            if (input == null) throw new IOException("No data");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        } catch (IOException failed) {
            // Only the partial file is removed on a failed copy; the target is never touched
            // before the rename.
            partial.delete();
            throw failed;
        }
        // The rename replaces the target in one step, and a failed rename is reported as an
        // IOException.
        if (!partial.renameTo(target)) throw new IOException("Cannot replace " + target);
    }
}
