/*
 * Exports chosen SharedPreferences files as typed JSON for a paired phone to fetch, and imports
 * such files from another box. select lets the user pick files and calls export, which empties the
 * export directory and then writes one <prefs>.json per pick. names lists which files exist, and
 * clear empties the directory. apply checks the name, replaces the whole preferences file with the
 * decoded values, then stamps migration-applied in home-v1. Each value carries its type, so it
 * comes back through the same kind of setter.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Settings files a paired phone fetches from this box and brings to another: one JSON file per
 * preferences file of the allowed list, each value with its type. Received ones replace those
 * preferences and set home-v1's migration-applied, on which Home recreates.
 */
final class MigrationExports {
    /**
     * The only preferences files export writes and apply accepts, in dialog order; the labels in
     * select must keep this order.
     */
    private static final String[] PREFS = {"home-v1", "home-saver", "home-language", "autostart"};

    private MigrationExports() {}

    static File dir(Context context) {
        return new File(context.getFilesDir(), "companion-exports");
    }

    static void select(Activity activity) {
        // Ukrainian and Russian get their own texts; any other language falls back to English.
        boolean uk = Locale.getDefault().getLanguage().equals("uk"), ru = Locale.getDefault().getLanguage().equals("ru");
        String[] labels = uk ? new String[]{"Головний екран і вигляд", "Заставка", "Мова", "Автозапуск"}
                : ru ? new String[]{"Главный экран и вид", "Заставка", "Язык", "Автозапуск"}
                : new String[]{"Home screen and appearance", "Screen saver", "Language", "Autostart"};
        // All files start ticked; the checkbox listener updates this same array, which the
        // positive button then reads.
        boolean[] chosen = new boolean[PREFS.length];
        Arrays.fill(chosen, true);
        new AlertDialog.Builder(activity)
                .setTitle(uk ? "Файли налаштувань для перенесення" : ru ? "Файлы настроек для переноса" : "Settings files for transfer")
                .setMultiChoiceItems(labels, chosen, (dialog, which, on) -> chosen[which] = on)
                .setPositiveButton(uk ? "Надати телефону" : ru ? "Открыть телефону" : "Share with phone", (dialog, which) -> {
                    String message;
                    try {
                        message = export(activity, chosen) + (uk ? " файл(и) доступні телефону" : ru ? " файл(ы) доступны телефону" : " file(s) shared with the phone");
                    } catch (Exception e) {
                        // The failure's message is shown as is in the toast.
                        message = e.getMessage();
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** True when the request was one of this class's own; select asks in a dialog, so none is. */
    static boolean result(Activity activity, int request, int result, Intent data) {
        return false;
    }

    static void clear(Context context) {
        // listFiles gives null when the directory is absent, and then nothing happens.
        File[] files = dir(context).listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    /** Replaces what was shared before with the chosen preferences files; returns their count. */
    private static int export(Context context, boolean[] chosen) throws Exception {
        // Cleared first so a file not chosen this time is no longer offered.
        clear(context);
        File dir = dir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        int count = 0;
        for (int i = 0; i < PREFS.length; i++) {
            if (!chosen[i]) continue;
            JSONObject values = new JSONObject();
            for (Map.Entry<String, ?> entry : context.getSharedPreferences(PREFS[i], Context.MODE_PRIVATE).getAll().entrySet()) {
                Object value = entry.getValue();
                // migration-applied is local bookkeeping and is never carried to another box.
                if (entry.getKey().equals("migration-applied") || value == null) continue;
                // Each key maps to a pair of type name and value, e.g. a key x holding true
                // becomes "x":["Boolean",true]; a set is written as a JSON array of its items.
                values.put(entry.getKey(), new JSONArray().put(value.getClass().getSimpleName())
                        .put(value instanceof Collection ? new JSONArray((Collection<?>) value) : value));
            }
            try (OutputStream out = new FileOutputStream(new File(dir, PREFS[i] + ".json"))) {
                out.write(values.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Counts every chosen file, including one written as {} because its preferences held
            // nothing.
            count++;
        }
        return count;
    }

    static List<String> names(Context context) {
        List<String> names = new ArrayList<>();
        // Checked in PREFS order, so the list order is fixed whatever else the directory holds.
        for (String prefs : PREFS) if (new File(dir(context), prefs + ".json").isFile()) names.add(prefs + ".json");
        return names;
    }

    /** A settings file of another box's export: its preferences are replaced, then Home is told. */
    static void apply(Context context, String name, byte[] body) throws Exception {
        // E.g. "home-saver.json" gives "home-saver"; a name without .json gives "", which no list
        // entry matches.
        String prefs = name.endsWith(".json") ? name.substring(0, name.length() - 5) : "";
        if (!Arrays.asList(PREFS).contains(prefs)) throw new IOException("Not a settings file: " + name);
        JSONObject values = new JSONObject(new String(body, StandardCharsets.UTF_8));
        // clear() comes first, so keys absent from the file are removed rather than kept.
        SharedPreferences.Editor editor = context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray typed = values.getJSONArray(key);
            switch (typed.getString(0)) {
                case "String": editor.putString(key, typed.getString(1)); break;
                case "Boolean": editor.putBoolean(key, typed.getBoolean(1)); break;
                case "Integer": editor.putInt(key, typed.getInt(1)); break;
                case "Long": editor.putLong(key, typed.getLong(1)); break;
                case "Float": editor.putFloat(key, (float) typed.getDouble(1)); break;
                // Every other type name, such as a set's class name, is read as an array of
                // strings.
                default: {
                    JSONArray items = typed.getJSONArray(1);
                    HashSet<String> set = new HashSet<>();
                    for (int i = 0; i < items.length(); i++) set.add(items.getString(i));
                    editor.putStringSet(key, set);
                }
            }
        }
        // commit writes synchronously, so the preferences are in place before migration-applied
        // changes and Home reacts.
        editor.commit();
        // A new timestamp each time, so even the same import applied twice changes the value.
        context.getSharedPreferences("home-v1", Context.MODE_PRIVATE).edit()
                .putLong("migration-applied", System.currentTimeMillis()).commit();
    }
}
