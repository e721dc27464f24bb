/*
 * Typed access to the private "home-v1" preferences. Every read catches a type mismatch and
 * returns the caller's fallback. Lists go through text and saveList as JSON strings, and toggle
 * builds on both to add or remove one item.
 */
package info.syvolix.home;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Home settings and row orders in the "home-v1" preferences. Lists are kept as a JSON array of
 * strings under their key; a missing or unreadable value reads as an empty list.
 */
final class HomeStore {
    private final SharedPreferences prefs;

    HomeStore(Context context) {
        prefs = context.getSharedPreferences("home-v1", Context.MODE_PRIVATE);
    }

    /** A value of another type under the key reads as the fallback. */
    boolean bool(String key, boolean fallback) {
        try { return prefs.getBoolean(key, fallback); }
        catch (ClassCastException flawed) { return fallback; }
    }

    /** commit writes synchronously; otherwise the write is applied in the background. */
    void bool(String key, boolean value, boolean commit) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(key, value);
        // commit blocks until the value is on disk. apply returns at once.
        if (commit) editor.commit(); else editor.apply();
    }

    int number(String key, int fallback) {
        try { return prefs.getInt(key, fallback); }
        catch (ClassCastException flawed) { return fallback; }
    }

    String text(String key, String fallback) {
        try { return prefs.getString(key, fallback); }
        catch (ClassCastException flawed) { return fallback; }
    }

    /** Returns a new mutable list in stored order. */
    List<String> list(String key) {
        List<String> values = new ArrayList<>();
        String raw = text(key, "");
        // An absent key gives the "" fallback, so it reads as a new empty list.
        if (raw == null || raw.isEmpty()) return values;
        try {
            JSONArray array = new JSONArray(raw);
            for (int index = 0; index < array.length(); index++) values.add(array.getString(index));
        } catch (JSONException flawed) {
            // A parse error part-way through drops what was already read. A damaged value gives an
            // empty list, never a partial one.
            values.clear();
        }
        return values;
    }

    void saveList(String key, List<String> values) {
        // Written with apply, so a list() call right after still sees the new value, but the disk
        // write can lag.
        prefs.edit().putString(key, new JSONArray(values).toString()).apply();
    }

    /** Removes the item when present, otherwise appends it at the end. */
    void toggle(String key, String item) {
        List<String> values = list(key);
        // remove returns false only when the item was absent. For example, toggling "b" in [a, b]
        // gives [a], and toggling "c" gives [a, b, c].
        if (!values.remove(item)) values.add(item);
        saveList(key, values);
    }
}
