package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extra remotes beside the box's own (prefs "additional-remotes", key = label, value = a JSON
 * profile: enabled, xiaomi, ur02).
 */
final class AdditionalRemoteStore {
    private final SharedPreferences prefs;

    AdditionalRemoteStore(Context context) {
        prefs = context.getSharedPreferences("additional-remotes", Context.MODE_PRIVATE);
    }

    List<String> saved() {
        List<String> labels = new ArrayList<>(prefs.getAll().keySet());
        Collections.sort(labels);
        return labels;
    }

    /** null when nothing readable is saved under label. */
    JSONObject read(String label) {
        try {
            return new JSONObject(prefs.getString(label, ""));
        } catch (JSONException | ClassCastException unreadable) {
            return null;
        }
    }

    void save(String label, JSONObject profile) {
        prefs.edit().putString(label, profile.toString()).apply();
    }
}
