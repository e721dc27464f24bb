/*
 * Filters the input devices reported by the key watcher by name and, for matching devices, checks
 * the saved remote profiles on every event. The voice or search key then triggers the "voice"
 * binding, and connected mirrors the last check.
 */
package info.syvolix.g2modifier;

import android.content.Context;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The voice key of a Xiaomi remote, seen in LocalAdbKeyWatcher's stream, runs the "voice" binding
 * while an enabled Xiaomi profile is saved in AdditionalRemoteStore. connected is true once such a
 * remote is present with its profile on.
 */
final class XiaomiVoiceWatcher {
    /**
     * Volatile so that a write from one thread is seen by readers on another. It is refreshed on
     * every matching device or key event and is never reset by non-matching ones.
     */
    static volatile boolean connected;

    private XiaomiVoiceWatcher() {}

    static void device(Context context, String name) {
        if (xiaomi(name)) connected = enabled(context);
    }

    /** True when the key was a Xiaomi remote's voice key and its binding ran. */
    static boolean key(Context context, String name, String key) {
        // Both key names count as the voice key. Any other key, or a device whose name lacks the
        // substring, returns false without reading the store.
        if (!xiaomi(name) || !"KEY_VOICECOMMAND".equals(key) && !"KEY_SEARCH".equals(key)) return false;
        connected = enabled(context);
        return connected && RemoteKeysService.run(context, "voice");
    }

    private static boolean xiaomi(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).contains("xiaomi");
    }

    private static boolean enabled(Context context) {
        AdditionalRemoteStore remotes = new AdditionalRemoteStore(context);
        for (String label : remotes.saved()) {
            JSONObject profile = remotes.read(label);
            // A profile missing the "enabled" key counts as enabled, and one without the flag is
            // skipped. A profile that reads as null is ignored.
            if (profile != null && profile.optBoolean("xiaomi") && profile.optBoolean("enabled", true)) return true;
        }
        return false;
    }
}
