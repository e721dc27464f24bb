/*
 * Fetches the current weather of the chosen city on a single worker thread and keeps the latest
 * answer in shared preferences, with a timer on the main looper that reruns refresh every REFRESH.
 * start() draws once and schedules the first fetch. refresh() schedules its next run before
 * fetching, and the worker posts onChange back to the main thread whether the fetch worked or not.
 * close() stops the timer, the listener and the worker. state() parses the stored answer lazily
 * and reuses that result until the stored text changes.
 */
package info.syvolix.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads and caches the weather of the chosen city and reports each change through onChange.
 * The city (name, latitude, longitude, fahrenheit), the last answer and its time live in the
 * "weather" preferences, so every screen shares them and a failed refresh keeps the last answer.
 */
final class WeatherRepository {
    static final String PREFS = "weather";
    SharedPreferences prefs;
    /**
     * Volatile because the worker writes it while the main thread reads it in start() and in the
     * view.
     */
    volatile long fetched;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable onChange;
    private final Runnable refresh = this::refresh;
    private final SharedPreferences.OnSharedPreferenceChangeListener cityChanged;
    private WeatherState state;
    /**
     * The answer text behind state; state() parses again only when the stored text differs from
     * it.
     */
    private String parsed;
    private boolean closed;

    WeatherRepository(Context context, Runnable onChange, boolean saver) {
        this.onChange = onChange;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        fetched = prefs.getLong("fetched", 0);
        // A city chosen while this screen is open is fetched at once; the saver only reads.
        cityChanged = saver ? null : (changed, key) -> {
            // choose() removes fetched in the same edit that sets the new name, so rereading it
            // gives 0 and the new city shows no stale mark until its first answer arrives; a
            // fahrenheit change needs only a redraw.
            if ("name".equals(key)) { fetched = prefs.getLong("fetched", 0); refresh(); } else if ("fahrenheit".equals(key)) onChange.run();
        };
        if (cityChanged != null) prefs.registerOnSharedPreferenceChangeListener(cityChanged);
    }

    /** The last answer, or null when there is none for the chosen city. */
    WeatherState state() {
        String answer = prefs.getString("answer", "");
        if (!answer.equals(parsed)) {
            parsed = answer;
            try { state = answer.isEmpty() ? null : WeatherState.parse(answer); }
            catch (Exception flawed) { state = null; }
        }
        return state;
    }

    /** Shows the kept answer now, then fetches when it is older than one refresh. */
    void start() {
        onChange.run();
        long age = System.currentTimeMillis() - fetched;
        main.removeCallbacks(refresh);
        // e.g. an answer 10 minutes old schedules the next fetch in 20 minutes; a negative age
        // (clock set back), or an age of 30 minutes or more, fetches at once.
        if (age >= 0 && age < WeatherPolicy.REFRESH) main.postDelayed(refresh, WeatherPolicy.REFRESH - age);
        else refresh();
    }

    private void refresh() {
        // Clears any pending run, so calls from start(), the listener and the timer never stack up
        // timers.
        main.removeCallbacks(refresh);
        if (closed) return;
        // Scheduled before fetching, so a failed or dropped fetch is retried one full period
        // later.
        main.postDelayed(refresh, WeatherPolicy.REFRESH);
        String name = prefs.getString("name", "");
        if (name.isEmpty()) { onChange.run(); return; }
        // Read on the main thread and captured together with name, so the worker fetches one
        // consistent city.
        float latitude = prefs.getFloat("latitude", 0), longitude = prefs.getFloat("longitude", 0);
        try {
            worker.execute(() -> {
                try {
                    String answer = get("https://api.open-meteo.com/v1/forecast?latitude=" + latitude
                            + "&longitude=" + longitude + "&current=temperature_2m,weather_code,is_day");
                    // Parsed only to reject a malformed answer before it can replace the kept one;
                    // the parse result is thrown away.
                    WeatherState.parse(answer);
                    long now = System.currentTimeMillis();
                    // The answer is dropped when the city changed while it was loading.
                    if (!name.equals(prefs.getString("name", ""))) return;
                    prefs.edit().putString("answer", answer).putLong("fetched", now).apply();
                    fetched = now;
                } catch (Exception failed) {
                    Log.w("TZWeather", "Weather unavailable", failed);
                }
                // Posted after a failure too, so the view redraws and can show the stale mark.
                main.post(() -> { if (!closed) onChange.run(); });
            });
        } catch (RuntimeException stopped) {
            Log.w("TZWeather", "Weather closed", stopped);
        }
    }

    /** Places matching the name: objects with name, admin1, country, latitude, longitude. */
    static JSONArray search(String name) throws Exception {
        JSONArray results = new JSONObject(get("https://geocoding-api.open-meteo.com/v1/search?count=8&format=json&language="
                + Locale.getDefault().getLanguage() + "&name=" + URLEncoder.encode(name.trim(), "UTF-8")))
                .optJSONArray("results");
        return results == null ? new JSONArray() : results;
    }

    /** Keeps the city and forgets the answer of the previous one. */
    static void choose(Context context, JSONObject city) {
        // e.g. name Lyon with country France gives "Lyon, France"; an empty country gives just the
        // name.
        String label = city.optString("name") + (city.optString("country").isEmpty() ? "" : ", " + city.optString("country"));
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("answer").remove("fetched")
                .putFloat("latitude", (float) city.optDouble("latitude"))
                .putFloat("longitude", (float) city.optDouble("longitude")).putString("name", label).apply();
    }

    private static String get(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try {
            // A non-OK status becomes an IOException, which refresh logs and search passes to its
            // caller.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Checked before each write, so an answer over 262,144 bytes is refused
                    // without being buffered whole.
                    if (output.size() + read > 262_144) throw new IOException("Answer too large");
                    output.write(buffer, 0, read);
                }
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    void close() {
        // Set first, so a worker result posted later skips onChange.
        closed = true;
        main.removeCallbacks(refresh);
        if (cityChanged != null) prefs.unregisterOnSharedPreferenceChangeListener(cityChanged);
        worker.shutdownNow();
    }
}
