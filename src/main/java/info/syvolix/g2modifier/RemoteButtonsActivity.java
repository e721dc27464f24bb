package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * "App buttons and Live TV": each assignable button with its action; a press picks a built-in
 * action or an app, checked by RemoteActionValidator before RemoteBindingStore keeps it.
 */
public final class RemoteButtonsActivity extends Activity {
    private static final String[] BUILT_IN = {"", "syvolix:power-menu", "syvolix:info-overlay",
            "syvolix:quick-settings", "syvolix:recent-apps", "syvolix:all-apps", "syvolix:remote-buttons", "syvolix:native-ai"};
    private static final String[] BUILT_IN_LABELS = {"Nothing", "Power menu", "Info overlay",
            "Quick settings", "Recent apps", "All apps", "App buttons", "Picture settings"};
    private RemoteBindingStore store;
    private LinearLayout rows;

    @Override protected void onCreate(Bundle state) {
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(state);
        store = new RemoteBindingStore(this);
        rows = ListScreen.show(this, "App buttons and Live TV");
        show();
    }

    private void show() {
        rows.removeAllViews();
        for (int i = 0; i < RemoteBindingStore.BUTTONS.length; i++) {
            String button = RemoteBindingStore.BUTTONS[i];
            ListScreen.row(rows, RemoteBindingStore.LABELS[i] + ": " + describe(store.get(button)), () -> pick(button));
        }
        boolean xiaomi = xiaomi().optBoolean("enabled");
        ListScreen.row(rows, "Xiaomi voice remote: " + (xiaomi ? "on" : "off"), () -> {
            try {
                new AdditionalRemoteStore(this).save("Xiaomi", xiaomi().put("enabled", !xiaomi));
            } catch (JSONException ignored) {
                // put never fails for a boolean.
            }
            show();
        });
    }

    private JSONObject xiaomi() {
        JSONObject profile = new AdditionalRemoteStore(this).read("Xiaomi");
        try {
            return profile != null ? profile : new JSONObject().put("xiaomi", true).put("enabled", false);
        } catch (JSONException never) {
            throw new IllegalStateException(never);
        }
    }

    private void pick(String button) {
        List<String> labels = new ArrayList<>(List.of(BUILT_IN_LABELS));
        List<String> actions = new ArrayList<>(List.of(BUILT_IN));
        PackageManager pm = getPackageManager();
        for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo app : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                String action = new Intent(Intent.ACTION_MAIN).addCategory(category)
                        .setClassName(app.activityInfo.packageName, app.activityInfo.name).toUri(Intent.URI_INTENT_SCHEME);
                String label = app.loadLabel(pm).toString();
                if (!labels.contains(label) && !app.activityInfo.packageName.equals(getPackageName())) {
                    labels.add(label);
                    actions.add(action);
                }
            }
        }
        new AlertDialog.Builder(this).setItems(labels.toArray(new String[0]), (dialog, which) -> {
            try {
                if (which > 0) RemoteActionValidator.parse(this, actions.get(which));
                store.set(button, actions.get(which));
                show();
            } catch (Exception refused) {
                ListScreen.toast(this, refused.getMessage());
            }
        }).show();
    }

    /** A binding as the user knows it: the built-in's name or the app's label. */
    private String describe(String action) {
        int builtIn = RemoteBindingStore.index(BUILT_IN, action);
        if (builtIn >= 0) return BUILT_IN_LABELS[builtIn];
        try {
            Intent intent = Intent.parseUri(action, Intent.URI_INTENT_SCHEME);
            String owner = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
            return getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(owner, 0)).toString();
        } catch (Exception unknown) {
            return action;
        }
    }
}
