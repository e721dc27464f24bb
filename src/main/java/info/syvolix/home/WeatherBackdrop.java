package info.syvolix.home;

import android.content.Context;
import android.view.View;

/**
 * A backdrop that follows the current weather.
 */
final class WeatherBackdrop extends View {
    WeatherBackdrop(Context context, HomeStore store, WeatherRepository weather, boolean saver) {
        super(context);
        throw new UnsupportedOperationException("pending #5");
    }

    void update() {
        throw new UnsupportedOperationException("pending #5");
    }

    void resume() {
        throw new UnsupportedOperationException("pending #5");
    }

    void close() {
        throw new UnsupportedOperationException("pending #5");
    }
}
