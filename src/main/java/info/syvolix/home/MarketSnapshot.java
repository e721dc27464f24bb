package info.syvolix.home;

import java.util.List;

/**
 * Quotes as loaded at one time, with their source.
 */
final class MarketSnapshot {
    String source;
    List<Quote> quotes;
    long fetchedAtMillis;

    private MarketSnapshot() {}

    String status(String language) {
        throw new UnsupportedOperationException("pending #6");
    }

    static final class Quote {
        String asOf;

        private Quote() {}

        String display() {
            throw new UnsupportedOperationException("pending #6");
        }
    }
}
