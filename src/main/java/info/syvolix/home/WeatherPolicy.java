/*
 * Holds the shared refresh period and the pure rules for showing a temperature and marking an
 * answer stale.
 */
package info.syvolix.home;

/**
 * Weather display rules.
 */
final class WeatherPolicy {
    /** Answers are refreshed this often; one older than two refreshes is stale. */
    static final long REFRESH = 30 * 60_000L;

    private WeatherPolicy() {}

    /** Rounded to whole degrees, e.g. 21.5 °C gives 22, or 71 °F. */
    static int temperature(double celsius, boolean fahrenheit) {
        return (int) Math.round(fahrenheit ? celsius * 9 / 5 + 32 : celsius);
    }

    /**
     * True when an answer exists and is older than two refreshes, or dated in the future (the
     * clock was set back). Without an answer (fetched 0) there is nothing to mark.
     */
    static boolean stale(long now, long fetched) {
        // The future case allows one minute of clock difference before an answer counts as stale.
        return fetched > 0 && (now - fetched > 2 * REFRESH || fetched > now + 60_000);
    }
}
