package info.syvolix.home;

/**
 * Screensaver settings rules.
 */
final class SaverPolicy {
    /**
     * Parallel by index to SaverSettingsActivity.themes().
     */
    static final String[] THEMES = {"clock", "currencies", "stocks", "crypto", "nature", "space",
            "steampunk", "industrial", "youtube", "cyberpunk", "weather", "all"};

    private SaverPolicy() {}

    static String theme(String value) {
        throw new UnsupportedOperationException("pending #6");
    }

    static int delay(int seconds) {
        throw new UnsupportedOperationException("pending #6");
    }

    static int slideSeconds(int seconds) {
        throw new UnsupportedOperationException("pending #6");
    }

    /**
     * Returns "" when the link is not an HTTPS YouTube video link.
     */
    static String youtubeId(String link) {
        throw new UnsupportedOperationException("pending #6");
    }

    /**
     * Returns {width, height}.
     */
    static int[] decodeSize(int width, int height, int targetWidth, int targetHeight, boolean constrained) {
        throw new UnsupportedOperationException("pending #6");
    }
}
