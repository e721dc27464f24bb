/*
 * Holds the three values read from a forecast answer's current block and sorts the weather code
 * into one of six display kinds.
 */
package info.syvolix.home;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current weather of one city.
 */
final class WeatherState {
    /**
     * Degrees Celsius.
     */
    double temperature;
    /** The WMO weather code of the service. */
    int code;
    boolean day;

    private WeatherState() {}

    /** Reads the "current" block of a forecast answer. */
    static WeatherState parse(String answer) throws JSONException {
        JSONObject current = new JSONObject(answer).getJSONObject("current");
        WeatherState state = new WeatherState();
        state.temperature = current.getDouble("temperature_2m");
        // A missing code reads 0 and shows as clear; a missing is_day counts as day.
        state.code = current.optInt("weather_code");
        state.day = current.optInt("is_day", 1) == 1;
        return state;
    }

    /** clear, clouds, fog, rain, snow or storm. */
    String kind() {
        if (code >= 95) return "storm";
        // Order matters: 95 and up is storm first, and the snow codes are taken before any other
        // code of 51 or more becomes rain, e.g. 80 gives rain.
        if (code >= 71 && code <= 77 || code == 85 || code == 86) return "snow";
        if (code >= 51) return "rain";
        if (code == 45 || code == 48) return "fog";
        return code >= 2 ? "clouds" : "clear";
    }
}
