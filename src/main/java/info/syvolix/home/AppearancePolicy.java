package info.syvolix.home;

/** Bounds and sizes behind the appearance options. */
final class AppearancePolicy {
    private AppearancePolicy() {}

    static int option(int value, int count, int fallback) { return value >= 0 && value < count ? value : fallback; }

    static int scaled(int base, int option) { throw new UnsupportedOperationException("pending #3"); }

    static int rowHeight(int base, int option) { throw new UnsupportedOperationException("pending #3"); }

    static int channelRowMinimum(int channelSize) { throw new UnsupportedOperationException("pending #3"); }

    static int channelDiameter(int channelSize) { throw new UnsupportedOperationException("pending #3"); }

    static int channelGutter(int channelSize) { throw new UnsupportedOperationException("pending #3"); }

    static int cardHeight(int base, int option) { throw new UnsupportedOperationException("pending #3"); }
}
