package info.syvolix.home;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/** Content rows, row menus and the Home settings menu below the app rows. */
final class HomeContent {
    HomeContent(MainActivity activity) { throw new UnsupportedOperationException("pending #3"); }

    void render() { throw new UnsupportedOperationException("pending #3"); }

    void load() { throw new UnsupportedOperationException("pending #3"); }

    void catalogReady() { throw new UnsupportedOperationException("pending #3"); }

    String query() { throw new UnsupportedOperationException("pending #3"); }

    void rowMenu(String title, String key) { throw new UnsupportedOperationException("pending #3"); }

    ChannelRowControls controls(String title, String key, Drawable icon) { throw new UnsupportedOperationException("pending #3"); }

    boolean editingRow() { throw new UnsupportedOperationException("pending #3"); }

    boolean cancelRowEdit() { throw new UnsupportedOperationException("pending #3"); }

    void consumePending() { throw new UnsupportedOperationException("pending #3"); }

    void clear() { throw new UnsupportedOperationException("pending #3"); }

    void settings() { throw new UnsupportedOperationException("pending #3"); }

    void importWallpaper(Uri uri) { throw new UnsupportedOperationException("pending #3"); }

    void importVideoWallpaper(Uri uri) { throw new UnsupportedOperationException("pending #3"); }

    void resumeBackdrop() { throw new UnsupportedOperationException("pending #3"); }

    void pauseBackdrop() { throw new UnsupportedOperationException("pending #3"); }

    void close() { throw new UnsupportedOperationException("pending #3"); }
}
