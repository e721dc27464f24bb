/*
 * A header view that owns one WeatherRepository while started and redraws its single text line
 * whenever the repository reports a change. start() does nothing while a repository exists, and
 * stop() closes and drops it, so the next start builds a fresh one.
 */
package info.syvolix.home;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The weather shown in the home header: city and temperature, with ◷ when the answer is stale.
 * Without a chosen city it shows nothing.
 */
final class WeatherView extends LinearLayout {
    private final MainActivity activity;
    private final TextView text;
    private WeatherRepository weather;

    WeatherView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setGravity(Gravity.CENTER_VERTICAL);
        text = Ui.text(activity, "", 18);
        text.setSingleLine(true);
        addView(text);
        setVisibility(GONE);
    }

    void start() {
        if (weather != null) return;
        weather = new WeatherRepository(activity, this::render, false);
        weather.start();
    }

    private void render() {
        // A change posted after stop() finds weather null and draws nothing.
        if (weather == null) return;
        String name = weather.prefs.getString("name", "");
        WeatherState state = weather.state();
        boolean fahrenheit = weather.prefs.getBoolean("fahrenheit", false);
        // e.g. "Lyon, France  22°C  ◷", with — in place of the temperature while no answer is
        // kept.
        text.setText(name + "  " + (state == null ? "—"
                : WeatherPolicy.temperature(state.temperature, fahrenheit) + (fahrenheit ? "°F" : "°C"))
                + (WeatherPolicy.stale(System.currentTimeMillis(), weather.fetched) ? "  ◷" : ""));
        setVisibility(name.isEmpty() ? GONE : VISIBLE);
    }

    void stop() {
        if (weather != null) weather.close();
        weather = null;
    }

    void close() {
        stop();
    }
}
