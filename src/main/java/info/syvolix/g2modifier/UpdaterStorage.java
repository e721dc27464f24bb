package info.syvolix.g2modifier;

import android.content.Context;

import java.io.File;

/**
 * The staging directory of update downloads (UpdateClient): external files "updates", or the cache
 * "updates" when shared storage is missing. Files left there by an earlier run (an install that
 * was never finished, a download cut off) are stale and removed once per process, before the
 * first new download is staged.
 */
public final class UpdaterStorage {
    private static boolean cleaned;

    private UpdaterStorage() {}

    /** Synchronized, so a download waits until the start-up cleanup has finished. */
    public static synchronized void cleanOnce(Context context) {
        if (cleaned) return;
        cleaned = true;
        clean(context.getExternalFilesDir("updates"));
        clean(new File(context.getCacheDir(), "updates"));
    }

    private static void clean(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) UpdateClient.deleteQuietly(file);
        }
    }
}
