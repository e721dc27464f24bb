/*
 * Switches the device screensaver settings over to this app's dream component and puts the
 * previous values back later. Settings are addressed by KEYS entries, each a namespace word and a
 * setting name, and are read and written through read and write. Before writing any setting,
 * enable saves the old values plus the values it owns to the "home-dream-backup" preferences.
 * restoreSnapshot then reverts only settings that still hold an owned value. The "home-saver"
 * preferences record the user's choice, so installDefault can leave a user's own setup alone and
 * can resume an install that was cut off while marked "installing".
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DreamControl {
    /**
     * Dream component written by enable; selected and the diagnostics report compare the
     * screensaver setting against it.
     */
    public static final String COMPONENT = "info.syvolix.home/info.syvolix.home.HomeDreamService";
    /**
     * Stock component value: when both component keys hold it with the screensaver on, the setup
     * counts as unmodified.
     */
    private static final String BACKDROP = "com.google.android.apps.tv.dreamx/com.google.android.apps.tv.dreamx.service.Backdrop";
    /**
     * Index positions matter: 0, 1, 2 and 4 are referenced directly, and enable, its rollback and
     * restoreSnapshot walk every key.
     */
    private static final String[] KEYS = {"secure screensaver_components", "secure screensaver_enabled",
            "secure screensaver_activate_on_sleep", "system screen_off_timeout", "secure screensaver_default_component", "secure screensaver_activate_on_dock"};
    /**
     * CHOICE holds "home", "system" or "installing"; EXPLICIT is set once enable or restore has
     * run on the user's behalf.
     */
    private static final String CHOICE = "tox-dream-choice", EXPLICIT = "dream-explicit-choice";
    private DreamControl() {}

    /**
     * The prefix before the first space selects the table, and any key not starting with "system "
     * goes to Secure. A missing setting comes back as the text "null", so it can be stored in
     * preferences and handed back to write.
     */
    private static String read(Context context, String key) {
        String name = key.substring(key.indexOf(' ') + 1);
        String value = key.startsWith("system ")
                ? Settings.System.getString(context.getContentResolver(), name)
                : Settings.Secure.getString(context.getContentResolver(), name);
        return value == null ? "null" : value;
    }

    private static void write(Context context, String key, String value) {
        String name = key.substring(key.indexOf(' ') + 1);
        // The text "null" turns back into a real null, so a setting that was absent is cleared
        // rather than set to the word.
        String real = "null".equals(value) ? null : value;
        boolean done = key.startsWith("system ")
                ? Settings.System.putString(context.getContentResolver(), name, real)
                : Settings.Secure.putString(context.getContentResolver(), name, real);
        // Reading the value back catches a write that reports success but does not stick, so
        // callers never assume a value they did not get.
        if (!done || !read(context, key).equals(value))
            throw new IllegalStateException("Cannot save " + name);
    }
    private static SharedPreferences choices(Context context) {
        return context.getSharedPreferences("home-saver", Context.MODE_PRIVATE);
    }
    /**
     * Also drops the rollback flag, so the next rememberForReinstall records the state afresh;
     * commit is synchronous and a failure throws.
     */
    private static void remember(Context context, String choice) {
        if (!choices(context).edit().putString(CHOICE, choice)
                .remove("rollback-choice-saved").commit())
            throw new IllegalStateException("Cannot save screensaver choice");
    }

    public static boolean selected(Context context) {
        // Both the component and the enabled flag must match; the component alone does not count.
        return COMPONENT.equals(read(context, KEYS[0])) && "1".equals(read(context, KEYS[1]));
    }
    private static boolean untouchedBackdrop(Context context) {
        SharedPreferences choice = choices(context);
        // The backup file's presence is checked rather than its "saved" flag, so a snapshot that
        // restoreSnapshot later cleared still counts as having been touched.
        if (!"system".equals(choice.getString(CHOICE, "")) || choice.getBoolean(EXPLICIT, false)
                || new File(context.getApplicationInfo().dataDir,
                "shared_prefs/home-dream-backup.xml").exists()) return false;
        return BACKDROP.equals(read(context, KEYS[0]))
                && BACKDROP.equals(read(context, KEYS[4]))
                && "1".equals(read(context, KEYS[1]))
                && "1".equals(read(context, KEYS[2]));
    }

    public static synchronized void migrateLegacyDefault(Context context, int seconds)
            throws Exception {
        // Passes reinstall as false, so a device that already has a snapshot is only recorded, not
        // re-enabled.
        if (untouchedBackdrop(context)) installDefault(context, false, seconds);
    }

    public static synchronized void rememberForReinstall(Context context) {
        SharedPreferences choice = choices(context);
        // Records only once; the flag is cleared again by installDefault or remember, so repeated
        // calls keep the first state seen.
        if (choice.getBoolean("rollback-choice-saved", false)) return;
        if (!choice.edit()
                .putString(CHOICE, selected(context) ? "home" : "system")
                .putBoolean("rollback-choice-saved", true).commit())
            throw new IllegalStateException("Cannot save rollback choice");
    }

    /**
     * Returns "enabled" when enable ran and "preserved" when the settings were left as they were.
     */
    public static synchronized String installDefault(Context context,
                                              boolean reinstall, int seconds)
            throws Exception {
        SharedPreferences choice = choices(context);
        if (choice.contains("rollback-choice-saved") && !choice.edit()
                .remove("rollback-choice-saved").commit())
            throw new IllegalStateException("Cannot reset rollback state");
        String state = choice.getString(CHOICE, "");
        boolean recovering = "installing".equals(state);
        // An existing choice wins, except during recovery, on a reinstall whose recorded choice is
        // "home", or when the stock setup is untouched. Example: state "system" with an explicit
        // choice and reinstall true returns "preserved", while state "home" with reinstall true
        // carries on.
        if (!state.isEmpty() && !recovering
                && (!reinstall || !state.equals("home"))
                && !untouchedBackdrop(context)) return "preserved";

        SharedPreferences backup = context.getSharedPreferences("home-dream-backup", Context.MODE_PRIVATE);
        File file = new File(context.getApplicationInfo().dataDir, "shared_prefs/home-dream-backup.xml");
        // A snapshot that exists outside recovery or reinstall means enable has run before, so
        // only the current state is recorded.
        if (!recovering && !reinstall && (backup.getBoolean("saved", false) || file.isFile())) {
            remember(context, selected(context) ? "home" : "system");
            return "preserved";
        }
        // An earlier install stopped after marking "installing", so the originals are put back
        // first; the checks below then see the device as it was.
        if (recovering && backup.getBoolean("saved", false)) restoreSnapshot(context);
        // Only two known stock setups are replaced; anything else counts as a user's own
        // screensaver and is recorded as "system".
        boolean ready = (("null".equals(read(context, KEYS[0]))
                && "com.android.deskclock/com.android.deskclock.Screensaver".equals(read(context, KEYS[4])))
                || (BACKDROP.equals(read(context, KEYS[0])) && BACKDROP.equals(read(context, KEYS[4]))))
                && "1".equals(read(context, KEYS[1]))
                && "1".equals(read(context, KEYS[2]));
        if (!ready) { remember(context, "system"); return "preserved"; }
        // "installing" is committed before enable, so an interrupted install is recognised on the
        // next call; the theme default is added only when none exists.
        SharedPreferences.Editor editor = choice.edit().putString(CHOICE, "installing");
        if (!choice.contains("theme")) editor.putString("theme", "nature");
        if (!editor.commit())
            throw new IllegalStateException("Cannot save screensaver theme");
        enable(context, seconds);
        return "enabled";
    }

    public static synchronized void enable(Context context, int seconds) throws Exception {
        // Only 2, 5, 10, 15 or 30 minutes are accepted; the timeout is stored in milliseconds,
        // e.g. 300 becomes "300000".
        if (seconds != 120 && seconds != 300 && seconds != 600
                && seconds != 900 && seconds != 1800) throw new IllegalArgumentException("Delay");
        SharedPreferences backup = context.getSharedPreferences("home-dream-backup", Context.MODE_PRIVATE);
        // Copy of the earlier snapshot, put back if the settings rollback below succeeds.
        Map<String, ?> oldBackup = new LinkedHashMap<>(backup.getAll());
        Map<String, String> current = new LinkedHashMap<>(), target = new LinkedHashMap<>();
        for (String key : KEYS) current.put(key, read(context, key));
        target.put(KEYS[0], COMPONENT);
        target.put(KEYS[1], "1");
        target.put(KEYS[2], "1");
        target.put(KEYS[3], String.valueOf(seconds * 1000));
        target.put(KEYS[4], COMPONENT);
        target.put(KEYS[5], "1");

        SharedPreferences.Editor editor = backup.edit();
        // The original is captured again unless the snapshot already has it and the setting still
        // holds what this class wrote last time. Example: timeout originally "600000", enable(300)
        // owns "300000", and a later enable(900) finds "300000" and keeps "600000".
        for (String key : KEYS)
            if (!backup.getBoolean("saved", false) || !backup.contains(key)
                    || !current.get(key).equals(backup.getString("owned:" + key, "")))
                editor.putString(key, current.get(key));
        for (String key : KEYS) editor.putString("owned:" + key, target.get(key));
        // The snapshot is committed before any setting changes, so a failure part way through
        // still leaves the originals on record.
        if (!editor.putBoolean("saved", true).commit())
            throw new IllegalStateException("Cannot save original screensaver");

        try {
            for (String key : KEYS) write(context, key, target.get(key));
            remember(context, "home");
            if (!choices(context).edit().putBoolean(EXPLICIT, true).commit())
                throw new IllegalStateException("Cannot save screensaver intent");
        } catch (Exception e) {
            boolean rolledBack = true;
            // Rollback runs in reverse order and reverts only keys still holding the target. A key
            // holding neither the target nor the old value was changed elsewhere and marks the
            // rollback incomplete.
            for (int i = KEYS.length - 1; i >= 0; i--) {
                String key = KEYS[i];
                try {
                    String actual = read(context, key);
                    if (actual.equals(target.get(key))) write(context, key, current.get(key));
                    else if (!actual.equals(current.get(key))) rolledBack = false;
                } catch (Exception ignored) {
                    rolledBack = false;
                }
            }
            if (rolledBack) {
                // The snapshot is rewritten only when every setting went back; only String and
                // Boolean values are copied, the only types this class stores there.
                SharedPreferences.Editor restore = backup.edit().clear();
                for (Map.Entry<String, ?> entry : oldBackup.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof String text)
                        restore.putString(entry.getKey(), text);
                    else if (value instanceof Boolean flag)
                        restore.putBoolean(entry.getKey(), flag);
                }
                rolledBack = restore.commit();
            }
            throw new IllegalStateException(rolledBack
                    ? "Could not enable; original settings preserved"
                    : "Could not enable; restoration incomplete. Use Restore previous screensaver", e);
        }
    }

    public static synchronized void restore(Context context) throws Exception {
        // Choice and intent are saved before the settings are touched, so they persist even if
        // restoreSnapshot throws.
        if (!choices(context).edit().putBoolean(EXPLICIT, true).commit())
            throw new IllegalStateException("Cannot save screensaver intent");
        remember(context, "system");
        restoreSnapshot(context);
    }

    private static void restoreSnapshot(Context context)
            throws Exception {
        SharedPreferences backup = context.getSharedPreferences("home-dream-backup", Context.MODE_PRIVATE);
        // Without a snapshot there is nothing to revert, and the choice stays as recorded.
        if (!backup.getBoolean("saved", false)) return;
        String currentSet = read(context, KEYS[0]);
        // True when the component is still ours or already equals the saved original.
        boolean homeInSet = COMPONENT.equals(currentSet)
                || currentSet.equals(backup.getString(KEYS[0], "null"));

        for (int i = KEYS.length - 1; i >= 0; i--) {
            String key = KEYS[i];
            String currentValue = read(context, key);
            String original = backup.getString(key, "null");
            String owned = backup.getString("owned:" + key, "");
            // Another screensaver was chosen since: only the default component is put back.
            if (!homeInSet && !key.equals(KEYS[4])) continue;
            // A key the user changed since (no longer the owned value), or one already at its
            // original, is left alone.
            if (!currentValue.equals(owned) || currentValue.equals(original)) continue;
            write(context, key, original);
        }
        // Clearing removes "saved", so later calls return at once.
        if (!backup.edit().clear().commit())
            throw new IllegalStateException("Settings restored; could not clear saved snapshot");
    }
}
