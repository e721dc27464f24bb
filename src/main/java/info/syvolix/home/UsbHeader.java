package info.syvolix.home;

import android.widget.LinearLayout;

/** Header button shown while removable storage is mounted. */
final class UsbHeader {
    UsbHeader(MainActivity activity) { throw new UnsupportedOperationException("pending #3"); }

    void bind(LinearLayout actions) { throw new UnsupportedOperationException("pending #3"); }

    void start() { throw new UnsupportedOperationException("pending #3"); }

    void stop() { throw new UnsupportedOperationException("pending #3"); }

    void close() { throw new UnsupportedOperationException("pending #3"); }
}
