package info.syvolix.home;

/**
 * Weather display rules.
 */
final class WeatherPolicy {
    private WeatherPolicy() {}

    static int temperature(double celsius, boolean fahrenheit) {
        throw new UnsupportedOperationException("pending #5");
    }

    static boolean stale(long now, long fetched) {
        throw new UnsupportedOperationException("pending #5");
    }
}
