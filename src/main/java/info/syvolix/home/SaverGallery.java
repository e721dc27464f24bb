package info.syvolix.home;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The screensaver images: bundled scenes in assets/screensaver and downloaded ones.
 */
final class SaverGallery {
    private SaverGallery() {}

    interface Progress { void update(int loaded, int total); }

    static final class Scene {
        String file;
        boolean bundled;

        private Scene() {}

        File local(Context context) {
            throw new UnsupportedOperationException("pending #6");
        }
    }

    static List<Scene> available(Context context, String theme) throws IOException {
        throw new UnsupportedOperationException("pending #6");
    }

    static long missingBytes(Context context) throws IOException {
        throw new UnsupportedOperationException("pending #6");
    }

    static void download(Context context, Progress progress) throws IOException {
        throw new UnsupportedOperationException("pending #6");
    }

    static void removeDownloads(Context context) {
        throw new UnsupportedOperationException("pending #6");
    }
}
