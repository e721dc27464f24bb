package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

/**
 * The action bound to each assignable remote button (prefs "remote-bindings", key = button id):
 * a built-in "syvolix:" name or an intent: URI, both run through RemoteActionValidator. "" means
 * unbound; a button never saved falls back to its installer default.
 */
final class RemoteBindingStore {
    static final String[] BUTTONS = {"red", "green", "yellow", "blue", "tv", "voice"};
    static final String[] LABELS = {"Red", "Green", "Yellow", "Blue", "Live TV", "Voice (Xiaomi remote)"};
    /** The keys as getevent -l names them, and as Android's KeyEvent codes, in BUTTONS order. */
    static final String[] EVENTS = {"KEY_RED", "KEY_GREEN", "KEY_YELLOW", "KEY_BLUE", "KEY_TV", "KEY_VOICECOMMAND"};
    static final int[] KEYCODES = {KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_GREEN,
            KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_TV,
            KeyEvent.KEYCODE_VOICE_ASSIST};

    private final SharedPreferences prefs;

    RemoteBindingStore(Context context) {
        prefs = context.getSharedPreferences("remote-bindings", Context.MODE_PRIVATE);
    }

    String get(String button) {
        return prefs.getString(button, "red".equals(button) ? "syvolix:power-menu"
                : "yellow".equals(button) ? "syvolix:info-overlay" : "");
    }

    void set(String button, String action) {
        prefs.edit().putString(button, action).apply();
    }

    /** Binds Red to the power menu and Yellow to the overlay, replacing what they had. */
    void initializeInstallerDefaults(Context context) {
        prefs.edit().putString("red", "syvolix:power-menu").putString("yellow", "syvolix:info-overlay").commit();
    }

    static int index(String[] names, String name) {
        for (int i = 0; i < names.length; i++) if (names[i].equals(name)) return i;
        return -1;
    }
}
