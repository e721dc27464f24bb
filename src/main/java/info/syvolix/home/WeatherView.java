package info.syvolix.home;

import android.widget.LinearLayout;

/**
 * The weather shown in the home header.
 */
final class WeatherView extends LinearLayout {
    WeatherView(MainActivity activity) {
        super(activity);
        throw new UnsupportedOperationException("pending #5");
    }

    void start() {
        throw new UnsupportedOperationException("pending #5");
    }

    void stop() {
        throw new UnsupportedOperationException("pending #5");
    }

    void close() {
        throw new UnsupportedOperationException("pending #5");
    }
}
