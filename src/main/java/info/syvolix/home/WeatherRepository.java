package info.syvolix.home;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Loads and caches the weather of the chosen city and reports each change through onChange.
 */
final class WeatherRepository {
    SharedPreferences prefs;
    volatile long fetched;

    WeatherRepository(Context context, Runnable onChange, boolean saver) {
        throw new UnsupportedOperationException("pending #5");
    }

    WeatherState state() {
        throw new UnsupportedOperationException("pending #5");
    }

    void start() {
        throw new UnsupportedOperationException("pending #5");
    }

    void close() {
        throw new UnsupportedOperationException("pending #5");
    }
}
