package info.syvolix.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Content rows, row menus and the Home settings menu below the app rows. */
final class HomeContent {
    final MainActivity activity;
    final HomeStore store;
    final BackdropController backdrop;

    /** Puts the backdrop image and its dim layer behind the header and rows. */
    HomeContent(MainActivity activity) {
        this.activity = activity;
        store = activity.store;
        ImageView image = new ImageView(activity);
        View dim = new View(activity);
        activity.root.addView(image, 0, new FrameLayout.LayoutParams(-1, -1));
        activity.root.addView(dim, 1, new FrameLayout.LayoutParams(-1, -1));
        backdrop = new BackdropController(activity, image, dim, store);
    }

    void render() { throw new UnsupportedOperationException("pending #3"); }

    void load() { throw new UnsupportedOperationException("pending #3"); }

    void catalogReady() { throw new UnsupportedOperationException("pending #3"); }

    String query() { throw new UnsupportedOperationException("pending #3"); }

    void rowMenu(String title, String key) { throw new UnsupportedOperationException("pending #3"); }

    ChannelRowControls controls(String title, String key, Drawable icon) { throw new UnsupportedOperationException("pending #3"); }

    boolean editingRow() { throw new UnsupportedOperationException("pending #3"); }

    boolean cancelRowEdit() { throw new UnsupportedOperationException("pending #3"); }

    void consumePending() { throw new UnsupportedOperationException("pending #3"); }

    void clear() { throw new UnsupportedOperationException("pending #3"); }

    void settings() { throw new UnsupportedOperationException("pending #3"); }

    void resumeBackdrop() { wallpaper().resume(); }

    void pauseBackdrop() { wallpaper().pause(); }

    void close() { wallpaper().close(); }

    // Wallpaper and weather (#4, #5): video and weather layers, their settings, the city choice.
    private HomeBackdrop wallpaper;

    private HomeBackdrop wallpaper() {
        if (wallpaper == null) wallpaper = new HomeBackdrop(activity, backdrop);
        return wallpaper;
    }

    void importWallpaper(Uri uri) { wallpaper().importImage(uri); }

    void importVideoWallpaper(Uri uri) { wallpaper().importVideo(uri); }

    private void menu(int title, String[] items, DialogInterface.OnClickListener chosen) {
        new StableDialog(activity).setTitle(title).setItems(items, chosen).show();
    }

    /** Preset, own image, fit, dim, gallery rotation, video and weather wallpaper. */
    void wallpaperSettings() {
        HomeBackdrop layers = wallpaper();
        String[] presets = {"aurora", "facets", "orbit"};
        String[] gallery = {"nature", "space", "steampunk", "industrial", "cyberpunk", "all"};
        int[] minutes = {0, 5, 15, 30, 60};
        int[] dims = {0, 20, 40, 60, 80};
        String video = VideoWallpaperPolicy.mode(store.text("video-wallpaper", "off"));
        WallpaperRotation rotation = WallpaperRotation.parse(store.text("wallpaper-gallery", ""));
        menu(R.string.wallpaper, new String[] {
                activity.getString(R.string.wallpaper_preset, store.text("wallpaper-preset", "aurora")),
                activity.getString(R.string.wallpaper_choose_image),
                activity.getString(store.bool("fit", false) ? R.string.wallpaper_fit : R.string.wallpaper_crop),
                activity.getString(R.string.wallpaper_dim, store.number("dim", 40)),
                activity.getString(R.string.wallpaper_gallery, rotation == null ? "off" : rotation.theme),
                activity.getString(R.string.wallpaper_video, video),
                activity.getString(R.string.wallpaper_weather, store.bool("weather-wallpaper", false) ? "on" : "off")
        }, (dialog, item) -> {
            if (item == 0) menu(R.string.wallpaper, presets, (d, which) -> layers.preset(presets[which]));
            else if (item == 1) pick("image/*", 12);
            else if (item == 2) layers.save(layers.edit().putBoolean("fit", !store.bool("fit", false)));
            else if (item == 3) menu(R.string.wallpaper, new String[] {"0%", "20%", "40%", "60%", "80%"},
                    (d, which) -> layers.save(layers.edit().putInt("dim", dims[which])));
            else if (item == 4) menu(R.string.wallpaper, activity.getResources().getStringArray(R.array.wallpaper_gallery_themes),
                    (d, theme) -> {
                        if (theme == gallery.length) { layers.save(layers.edit().remove("wallpaper-gallery")); return; }
                        menu(R.string.wallpaper, activity.getResources().getStringArray(R.array.wallpaper_gallery_minutes),
                                (e, which) -> layers.save(layers.reset().putString("wallpaper-gallery",
                                        WallpaperRotation.of(gallery[theme], "", minutes[which]).encode())));
                    });
            else if (item == 5) menu(R.string.wallpaper, new String[] {"off", VideoWallpaperPolicy.PRESETS[0],
                    VideoWallpaperPolicy.PRESETS[1], VideoWallpaperPolicy.PRESETS[2], activity.getString(R.string.wallpaper_choose_video)},
                    (d, which) -> {
                        if (which == 4) pick("video/*", 14);
                        else layers.save(layers.reset().putString("video-wallpaper", which == 0 ? "off"
                                : VideoWallpaperPolicy.PRESETS[which - 1]));
                    });
            else layers.save(layers.reset().putBoolean("weather-wallpaper", !store.bool("weather-wallpaper", false)));
        });
    }

    private void pick(String type, int request) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type), request);
    }

    /** City (found by name through the weather service) and °C / °F. */
    void weatherSettings() {
        SharedPreferences prefs = activity.getSharedPreferences(WeatherRepository.PREFS, 0);
        boolean fahrenheit = prefs.getBoolean("fahrenheit", false);
        menu(R.string.weather, new String[] {
                activity.getString(R.string.weather_city, prefs.getString("name", "—")),
                fahrenheit ? "°F" : "°C"
        }, (dialog, item) -> {
            if (item == 1) { prefs.edit().putBoolean("fahrenheit", !fahrenheit).apply(); return; }
            EditText name = new EditText(activity);
            name.setSingleLine(true);
            name.setHint(R.string.weather_city_hint);
            new StableDialog(activity).setTitle(R.string.weather).setView(name)
                    .setPositiveButton(R.string.weather_search, (d, which) -> searchCity(name.getText().toString()))
                    .show();
        });
    }

    private void searchCity(String name) {
        new Thread(() -> {
            JSONArray found;
            try { found = name.trim().isEmpty() ? new JSONArray() : WeatherRepository.search(name); }
            catch (Exception failed) { found = null; }
            JSONArray cities = found;
            activity.handler.post(() -> {
                if (activity.isDestroyed()) return;
                if (cities == null || cities.length() == 0) {
                    Toast.makeText(activity, cities == null ? R.string.weather_unavailable : R.string.weather_not_found,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] labels = new String[cities.length()];
                for (int index = 0; index < labels.length; index++) {
                    JSONObject city = cities.optJSONObject(index);
                    labels[index] = city.optString("name") + (city.optString("admin1").isEmpty() ? "" : ", "
                            + city.optString("admin1")) + (city.optString("country").isEmpty() ? "" : ", " + city.optString("country"));
                }
                menu(R.string.weather, labels, (d, which) -> WeatherRepository.choose(activity, cities.optJSONObject(which)));
            });
        }, "TZWeatherSearch").start();
    }
}
