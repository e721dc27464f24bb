/*
 * Builds the home screen's content below the app rows and the menus that change it. render adds a
 * search field, the all-apps row and one row per TV preview channel, in the order kept under
 * "row-order". Channels are read on the worker thread and swapped in on the main handler; while an
 * app move is in progress they are held in pending. Row menus rename or shift rows and render
 * again, and the settings menu leads to the appearance, wallpaper, weather, language and other
 * screens. Wallpaper work goes to a HomeBackdrop created on first use.
 */
package info.syvolix.home;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import info.syvolix.g2modifier.CompanionActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Content rows, row menus and the Home settings menu below the app rows. */
final class HomeContent {
    /**
     * Read permission for the TV provider's channel data; catalogReady asks for it with request
     * code 7.
     */
    private static final String EPG = "com.android.providers.tv.permission.READ_EPG_DATA";
    /**
     * The indexes line up with the entries of R.array.languages, so choice which stores
     * LANGUAGES[which].
     */
    private static final String[] LANGUAGES = {"uk", "en", "ru"};
    final MainActivity activity;
    final HomeStore store;
    final BackdropController backdrop;
    /**
     * The trimmed search text, kept across renders so that a rebuilt field shows what was typed.
     */
    private String query = "";
    /**
     * The last applied channel list; render only draws rows whose ids appear here.
     */
    private List<Channel> channels = new ArrayList<>();
    /** Channels loaded while an app was being moved, applied when the move ends. */
    private List<Channel> pending;
    /**
     * Makes the first render the only one that starts a load.
     */
    private boolean requested;

    /** Puts the backdrop image and its dim layer behind the header and rows. */
    HomeContent(MainActivity activity) {
        this.activity = activity;
        store = activity.store;
        ImageView image = new ImageView(activity);
        View dim = new View(activity);
        // Indexes 0 and 1 put these beneath everything already in root. HomeBackdrop later inserts
        // its video and weather at 1 and 2, which leaves the dim above them.
        activity.root.addView(image, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.root.addView(dim, 1, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        backdrop = new BackdropController(activity, image, dim, store);
    }

    /**
     * The search field, then the all-apps row and the channel rows in the saved row order. The
     * first render also asks for the channels, so they follow the apps without waiting.
     */
    void render() {
        if (!requested) { requested = true; load(); }
        activity.section("search", "", this::searchField);
        for (String id : rowOrder()) {
            // The app row is the one id in the order that is not a channel, and the activity draws
            // it.
            if (id.equals("all-app-order")) { activity.allAppsSection(); continue; }
            // Ids are matched against the current channels, so a saved id whose channel has gone
            // away draws nothing.
            for (Channel channel : channels) {
                if (!channel.id.equals(id)) continue;
                String title = store.text("title:" + id, channel.name);
                // The key names the channel, and the second argument carries the title and
                // signature. A rename or a change in programs therefore gives a different value
                // for the same section.
                activity.section("channel:" + id, title + channel.signature,
                        () -> channelRow(channel, title));
            }
        }
    }

    /** Row ids in display order: the saved order completed with new rows at the end. */
    private List<String> rowOrder() {
        // "all-app-order" comes first among the known ids, so with no saved order the app row is
        // on top and channels follow in provider order.
        List<String> ids = new ArrayList<>();
        ids.add("all-app-order");
        for (Channel channel : channels) ids.add(channel.id);
        return OrderPolicy.complete(store.list("row-order"), ids);
    }

    private void searchField() {
        EditText field = new EditText(activity);
        field.setTag("content:search");
        field.setHint(R.string.search_apps);
        field.setContentDescription(activity.getString(R.string.search_apps));
        field.setHintTextColor(0x99FFFFFF);
        field.setTextColor(Color.WHITE);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        // Set before the watcher is added, so refilling the text on a rebuild does not trigger a
        // render.
        field.setText(query);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                String typed = text.toString().trim();
                // The comparison is on trimmed text, so typing a trailing space, or refilling the
                // same text, causes no render.
                if (typed.equals(query)) return;
                query = typed;
                activity.renderPassive();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Ui.dp(activity, 360), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Indented by the channel gutter so the field lines up with the content beside the row
        // icons.
        params.leftMargin = Ui.dp(activity, Appearance.channelGutter(activity));
        activity.rowTarget().addView(field, params);
    }

    /** Reads the preview channels off the main thread and re-renders when they changed. */
    void load() {
        activity.worker.execute(() -> {
            List<Channel> loaded = Channel.query(activity);
            activity.handler.post(() -> {
                // The activity may be gone by the time the query finishes.
                if (activity.isDestroyed()) return;
                // A render in the middle of a move would rebuild the rows under it, so the list
                // waits in pending for consumePending. A later load during the same move replaces
                // it.
                if (activity.editingApps()) { pending = loaded; return; }
                // Equal signatures mean the same ids, names and programs in the same order, so no
                // render is needed.
                if (Channel.signature(loaded).equals(Channel.signature(channels))) return;
                channels = loaded;
                activity.renderPassive();
            });
        });
    }

    /** Once apps show, asks for the TV provider's permission; its answer loads the rows. */
    void catalogReady() {
        // Asked for only when the permission is missing; when it is already granted, render's own
        // load has read the channels.
        if (activity.checkSelfPermission(EPG) != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[] {EPG}, 7);
    }

    String query() { return query; }

    /** Rename, move up and move down for an app row or a channel row. */
    void rowMenu(String title, String key) {
        String[] labels = {activity.getString(R.string.rename_row),
                activity.getString(R.string.move_row_up), activity.getString(R.string.move_row_down)};
        // Item indexes are 0 rename, 1 move up and 2 move down.
        new StableDialog(activity).icons(4, 6, 7).setTitle(title).setItems(labels, (dialog, which) -> {
            if (which == 0) {
                dialog.dismiss();
                rename(title, key);
                return;
            }
            // Built fresh from the saved order, so a row that was never saved still has a
            // position.
            List<String> order = rowOrder();
            int from = order.indexOf(key);
            int to = from + (which == 1 ? -1 : 1);
            // A key that is not in the order gives from -1. Moving the first row up or the last
            // row down falls outside the list and does nothing.
            if (from < 0 || to < 0 || to >= order.size()) return;
            // For example, [all-app-order, 5, 9] with key 9 moved up has from 2 and to 1, which
            // gives [all-app-order, 9, 5].
            order.add(to, order.remove(from));
            // The whole order is saved, including rows that had only their default place until
            // now.
            store.saveList("row-order", order);
            activity.reorderChannelRows(order, key);
        }).show();
    }

    private void rename(String title, String key) {
        EditText name = new EditText(activity);
        name.setSingleLine(true);
        name.setText(title);
        new StableDialog(activity).setTitle(R.string.rename_row).setView(name)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String value = name.getText().toString().trim();
                    // An empty or all-space name keeps the old title.
                    if (value.isEmpty()) return;
                    // commit writes synchronously, so the render that follows sees the new
                    // "title:" entry.
                    activity.getSharedPreferences("home-v1", Context.MODE_PRIVATE).edit()
                            .putString("title:" + key, value).commit();
                    activity.renderPassive();
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /** The row's round icon, which opens the row menu. */
    ChannelRowControls controls(String title, String key, Drawable icon) {
        ChannelRowControls controls = new ChannelRowControls(activity);
        controls.icon.setImageDrawable(icon);
        controls.icon.setTag("row-icon:" + key);
        // The title captured here is the one the menu shows and the one the rename dialog starts
        // from.
        controls.icon.setOnClickListener(view -> rowMenu(title, key));
        return controls;
    }

    private void channelRow(Channel channel, String title) {
        activity.rowTitle(title, () -> rowMenu(title, channel.id));
        RecyclerView programs = new ChannelRecyclerView(activity);
        programs.setTag("channel-row:" + channel.id);
        programs.setLayoutManager(HomeMotion.rowLayout(activity));
        HomeMotion.configure(programs);
        programs.setClipToPadding(false);
        programs.setPadding(8, 8, 8, 8);
        programs.setAdapter(new RecyclerView.Adapter<MainActivity.AppHolder>() {
            @Override public MainActivity.AppHolder onCreateViewHolder(ViewGroup parent, int type) {
                LinearLayout card = new Appearance.Card(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setFocusable(true);
                // Card width and height come from the base sizes 176 and 104 at size argument 1;
                // the same 104 also sets the row height below.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        Ui.dp(activity, Appearance.size(activity, 176, 1)),
                        Ui.dp(activity, Appearance.cardHeight(activity, 104, 1)));
                params.setMargins(0, 0, Ui.dp(activity, 12), 0);
                card.setLayoutParams(params);
                ImageView image = new ImageView(activity);
                card.addView(image, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                TextView label = Ui.text(activity, "", 13);
                label.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 8), Ui.dp(activity, 4));
                label.setSingleLine(true);
                card.addView(label);
                return new MainActivity.AppHolder(card, image, label);
            }

            @Override public void onBindViewHolder(MainActivity.AppHolder holder, int position) {
                // Each program is a pair: [0] is the title shown on the card and [1] is the intent
                // URI opened on click.
                String[] program = channel.programs.get(position);
                holder.text.setText(program[0]);
                holder.itemView.setTag("content:" + channel.id + ":" + position);
                holder.itemView.setOnClickListener(view -> open(program[1]));
                // A recycled view may carry another item's look, so it is painted again from its
                // current focus on every bind.
                Appearance.paint(holder.itemView, holder.itemView.hasFocus(), false);
                holder.itemView.setOnFocusChangeListener((view, focused) -> {
                    Appearance.paint(view, focused, false);
                    HomeMotion.focus(view, focused);
                });
            }

            @Override public int getItemCount() { return channel.programs.size(); }
        });
        LinearLayout row = new LinearLayout(activity);
        // The icon column comes first, then the program list, which takes the remaining width by
        // weight.
        row.addView(controls(title, channel.id, channel.icon));
        row.addView(programs, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        activity.rowTarget().addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(activity, Appearance.rowHeight(activity, 104, 1))));
    }

    private void open(String intentUri) {
        try {
            // URI_INTENT_SCHEME parses "intent:" URIs as well as plain ones. NEW_TASK starts the
            // program's app in its own task.
            activity.startActivity(Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception failure) {
            activity.toast(R.string.unavailable);
        }
    }

    /** Rows never enter an edit mode: the row menu moves a row one place at a time. */
    boolean editingRow() { return false; }

    boolean cancelRowEdit() { return false; }

    /** Takes the channels that arrived during an app move; the render after the move shows them. */
    void consumePending() {
        // A null pending keeps the current channels. Either way pending is cleared, so it is
        // applied only once.
        if (pending != null) channels = pending;
        pending = null;
    }

    /** Programs play in their own apps, so there is no inline preview to stop. */
    void clear() {}

    void settings() {
        // The eight icon indexes line up with the eight items handled below.
        new StableDialog(activity).icons(15, 0, 10, 8, 17, 17, 6, 6)
                .setTitle(R.string.home_settings)
                .setItems(R.array.home_settings_items, (dialog, which) -> {
                    switch (which) {
                        case 0: AppearanceSettings.show(activity); break;
                        case 1: wallpaperSettings(); break;
                        case 2: start(SaverSettingsActivity.class); break;
                        case 3: weatherSettings(); break;
                        case 4: language(); break;
                        case 5: start(GuideActivity.class); break;
                        case 6: start(CompanionActivity.class); break;
                        // Item 7 and any index past it open the other package's MainActivity,
                        // named in full to tell it apart from this package's.
                        default: start(info.syvolix.g2modifier.MainActivity.class);
                    }
                }).show();
    }

    private void start(Class<?> screen) { activity.startActivity(new Intent(activity, screen)); }

    /** The "home-language" choice that HomeLanguage and UpdateActivity read; Home restarts in it. */
    private void language() {
        // -1 when the saved language is not in LANGUAGES, which leaves no item checked.
        int current = java.util.Arrays.asList(LANGUAGES).indexOf(HomeLanguage.language(activity));
        new StableDialog(activity).icons(17).setTitle(R.string.language)
                .setSingleChoiceItems(R.array.languages, current, (dialog, which) -> {
                    // commit writes the choice synchronously before recreate restarts Home in the
                    // new language.
                    activity.getSharedPreferences("home-language", Context.MODE_PRIVATE).edit()
                            .putString("language", LANGUAGES[which]).commit();
                    dialog.dismiss();
                    activity.recreate();
                }).show();
    }

    /** A preview channel of the TV provider with its programs (title, intent URI). */
    private static final class Channel {
        /**
         * signature concatenates the id, the name and every program, so a change to any of them
         * changes it.
         */
        final String id, name, signature;
        final Drawable icon;
        final List<String[]> programs;

        private Channel(String id, String name, Drawable icon, List<String[]> programs) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.programs = programs;
            StringBuilder all = new StringBuilder(id + "\n" + name);
            // For example, id 5, name News and one program (Match, intent:x) give
            // "5\nNews\nMatchintent:x", with title and URI run together and no separator.
            for (String[] program : programs) all.append('\n').append(program[0]).append(program[1]);
            signature = all.toString();
        }

        static String signature(List<Channel> channels) {
            StringBuilder all = new StringBuilder();
            // Each channel ends with a newline, so an empty list gives the empty string and the
            // channel order matters.
            for (Channel channel : channels) all.append(channel.signature).append('\n');
            return all.toString();
        }

        /** Browsable preview channels; none when the provider is missing or refuses. */
        static List<Channel> query(MainActivity activity) {
            List<Channel> found = new ArrayList<>();
            ContentResolver resolver = activity.getContentResolver();
            // Selects only browsable preview channels: type TYPE_PREVIEW and browsable "1".
            try (Cursor rows = resolver.query(TvContract.Channels.CONTENT_URI,
                    new String[] {TvContract.Channels._ID, TvContract.Channels.COLUMN_DISPLAY_NAME,
                            TvContract.Channels.COLUMN_PACKAGE_NAME},
                    TvContract.Channels.COLUMN_TYPE + "=? AND "
                            + TvContract.Channels.COLUMN_BROWSABLE + "=?",
                    new String[] {TvContract.Channels.TYPE_PREVIEW, "1"}, null)) {
                // A null cursor ends the loop with no rows instead of failing.
                while (rows != null && rows.moveToNext()) {
                    long id = rows.getLong(0);
                    found.add(new Channel(String.valueOf(id), rows.getString(1),
                            icon(activity, id, rows.getString(2)), programs(resolver, id)));
                }
            } catch (RuntimeException refused) {
                return new ArrayList<>();
            }
            return found;
        }

        private static List<String[]> programs(ContentResolver resolver, long channel) {
            List<String[]> programs = new ArrayList<>();
            try (Cursor rows = resolver.query(TvContract.PreviewPrograms.CONTENT_URI,
                    new String[] {TvContract.PreviewPrograms.COLUMN_TITLE,
                            TvContract.PreviewPrograms.COLUMN_INTENT_URI},
                    TvContract.PreviewPrograms.COLUMN_CHANNEL_ID + "=?",
                    new String[] {String.valueOf(channel)}, null)) {
                // No sort order is passed, so the programs come in whatever order the provider
                // returns them.
                while (rows != null && rows.moveToNext())
                    programs.add(new String[] {rows.getString(0), rows.getString(1)});
            }
            return programs;
        }

        /** The channel's logo, else its app's icon. */
        private static Drawable icon(MainActivity activity, long id, String packageName) {
            try (InputStream logo = activity.getContentResolver()
                    .openInputStream(TvContract.buildChannelLogoUri(id))) {
                // A missing logo may throw or decode to null, and both cases fall through to the
                // app icon.
                Drawable drawable = Drawable.createFromStream(logo, null);
                if (drawable != null) return drawable;
            } catch (Exception absent) {
                // No logo: the app's icon stands in.
            }
            try {
                // A package that cannot be found leaves the channel with a null icon.
                return activity.getPackageManager().getApplicationIcon(packageName);
            } catch (Exception unknown) {
                return null;
            }
        }
    }

    void resumeBackdrop() { wallpaper().resume(); }

    void pauseBackdrop() { wallpaper().pause(); }

    void close() { wallpaper().close(); }

    // Wallpaper and weather: video and weather layers, their settings, the city choice.
    private HomeBackdrop wallpaper;

    /**
     * Created on first use, after the constructor placed the image and dim, so HomeBackdrop's
     * inserts at root indexes 1 and 2 land between them.
     */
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
        // The labels are read once when the menu opens, and each choice writes through
        // layers.save, which applies the backdrop again.
        HomeBackdrop layers = wallpaper();
        String[] presets = {"aurora", "facets", "orbit"};
        String[] gallery = {"nature", "space", "steampunk", "industrial", "cyberpunk", "all"};
        // Rotation intervals in minutes, whose indexes line up with
        // R.array.wallpaper_gallery_minutes.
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
            // The items are 0 preset, 1 own image (request 12), 2 fit toggle, 3 dim, 4 gallery, 5
            // video and 6 weather toggle.
            if (item == 0) menu(R.string.wallpaper, presets, (d, which) -> layers.preset(presets[which]));
            else if (item == 1) pick("image/*", 12);
            else if (item == 2) layers.save(layers.edit().putBoolean("fit", !store.bool("fit", false)));
            else if (item == 3) menu(R.string.wallpaper, new String[] {"0%", "20%", "40%", "60%", "80%"},
                    (d, which) -> layers.save(layers.edit().putInt("dim", dims[which])));
            else if (item == 4) menu(R.string.wallpaper, activity.getResources().getStringArray(R.array.wallpaper_gallery_themes),
                    (d, theme) -> {
                        // The entry after the six themes turns rotation off. It removes only the
                        // gallery key and leaves video and weather as they are.
                        if (theme == gallery.length) { layers.save(layers.edit().remove("wallpaper-gallery")); return; }
                        menu(R.string.wallpaper, activity.getResources().getStringArray(R.array.wallpaper_gallery_minutes),
                                (e, which) -> layers.save(layers.reset().putString("wallpaper-gallery",
                                        WallpaperRotation.of(gallery[theme], "", minutes[which]).encode())));
                    });
            else if (item == 5) menu(R.string.wallpaper, new String[] {"off", VideoWallpaperPolicy.PRESETS[0],
                    VideoWallpaperPolicy.PRESETS[1], VideoWallpaperPolicy.PRESETS[2], activity.getString(R.string.wallpaper_choose_video)},
                    (d, which) -> {
                        // Index 4 picks a file (request 14), 1 to 3 map to PRESETS[which - 1], and
                        // 0 stores "off".
                        if (which == 4) pick("video/*", 14);
                        else layers.save(layers.reset().putString("video-wallpaper", which == 0 ? "off"
                                : VideoWallpaperPolicy.PRESETS[which - 1]));
                    });
            else layers.save(layers.reset().putBoolean("weather-wallpaper", !store.bool("weather-wallpaper", false)));
        });
    }

    private void pick(String type, int request) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams. The
        // result returns to the activity under the request code.
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type), request);
    }

    /** City (found by name through the weather service) and °C / °F. */
    void weatherSettings() {
        SharedPreferences prefs = activity.getSharedPreferences(WeatherRepository.PREFS, Context.MODE_PRIVATE);
        // Read once when the menu opens, so the toggle flips the value that was shown.
        boolean fahrenheit = prefs.getBoolean("fahrenheit", false);
        menu(R.string.weather, new String[] {
                activity.getString(R.string.weather_city, prefs.getString("name", "—")),
                fahrenheit ? "°F" : "°C"
        }, (dialog, item) -> {
            // Item 1 flips the unit and returns, while item 0 asks for a city name to search.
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
            // A blank name skips the search and counts as no match, while any exception becomes
            // null and shows as unavailable.
            try { found = name.trim().isEmpty() ? new JSONArray() : WeatherRepository.search(name); }
            catch (Exception failed) { found = null; }
            JSONArray cities = found;
            activity.handler.post(() -> {
                // The search may outlive the activity.
                if (activity.isDestroyed()) return;
                if (cities == null || cities.length() == 0) {
                    Toast.makeText(activity, cities == null ? R.string.weather_unavailable : R.string.weather_not_found,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] labels = new String[cities.length()];
                for (int index = 0; index < labels.length; index++) {
                    JSONObject city = cities.optJSONObject(index);
                    // Region and country are appended only when present, so name Paris, an empty
                    // region and country France give "Paris, France".
                    labels[index] = city.optString("name") + (city.optString("admin1").isEmpty() ? "" : ", "
                            + city.optString("admin1")) + (city.optString("country").isEmpty() ? "" : ", " + city.optString("country"));
                }
                // The chosen index selects the same JSON object the label was built from.
                menu(R.string.weather, labels, (d, which) -> WeatherRepository.choose(activity, cities.optJSONObject(which)));
            });
        }, "TZWeatherSearch").start();
    }
}
