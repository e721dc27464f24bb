package info.syvolix.home;

/**
 * The current weather of one city.
 */
final class WeatherState {
    /**
     * Degrees Celsius.
     */
    double temperature;

    private WeatherState() {}
}
