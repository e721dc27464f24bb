package info.syvolix.home;

import java.io.File;
import java.io.InterruptedIOException;

/**
 * Loads currency or crypto quotes for the screensaver, cached in a directory.
 */
final class ScreenSaverMarketData {
    enum Theme { CURRENCIES, CRYPTO }

    static final class Cancellation {
        Cancellation() {}

        void cancel() {
            throw new UnsupportedOperationException("pending #6");
        }
    }

    ScreenSaverMarketData(File cacheDir) {
        throw new UnsupportedOperationException("pending #6");
    }

    MarketSnapshot load(Theme theme, Cancellation cancellation) throws InterruptedIOException {
        throw new UnsupportedOperationException("pending #6");
    }

    static long refreshInterval(Theme theme) {
        throw new UnsupportedOperationException("pending #6");
    }
}
