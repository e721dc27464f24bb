package info.syvolix.home;

/** Shows what changed once after the app's version changed. */
final class WhatsNew {
    WhatsNew(MainActivity activity, boolean initialized) { throw new UnsupportedOperationException("pending #3"); }

    void start() { throw new UnsupportedOperationException("pending #3"); }

    void stop() { throw new UnsupportedOperationException("pending #3"); }
}
