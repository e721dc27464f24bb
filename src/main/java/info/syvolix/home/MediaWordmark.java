package info.syvolix.home;

import android.view.ViewGroup;

/**
 * The wordmark shown over the screensaver.
 */
final class MediaWordmark {
    private MediaWordmark() {}

    static void attach(ViewGroup root, int index) {
        throw new UnsupportedOperationException("pending #6");
    }
}
