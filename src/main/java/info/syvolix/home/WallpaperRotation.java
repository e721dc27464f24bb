package info.syvolix.home;

/**
 * A gallery rotation for the home backdrop: a theme, the starting file and the minutes per slot.
 */
final class WallpaperRotation {
    String theme;
    String file;
    int minutes;

    private WallpaperRotation() {}

    /**
     * Returns null when the stored value holds no rotation.
     */
    static WallpaperRotation parse(String value) {
        throw new UnsupportedOperationException("pending #4");
    }

    String encode() {
        throw new UnsupportedOperationException("pending #4");
    }

    long slot(long now) {
        throw new UnsupportedOperationException("pending #4");
    }

    long nextDelay(long now) {
        throw new UnsupportedOperationException("pending #4");
    }

    int index(int base, int size, long now) {
        throw new UnsupportedOperationException("pending #4");
    }
}
