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
    private static final int[] DELAYS = {120, 300, 600, 900, 1800};

    private SaverPolicy() {}

    static String theme(String value) {
        throw new UnsupportedOperationException("pending #6");
    }

    /**
     * The nearest idle time DreamControl accepts (2, 5, 10, 15 or 30 minutes); a tie takes the
     * shorter one.
     */
    static int delay(int seconds) {
        int best = DELAYS[0];
        for (int value : DELAYS) if (Math.abs((long) value - seconds) < Math.abs((long) best - seconds)) best = value;
        return best;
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
