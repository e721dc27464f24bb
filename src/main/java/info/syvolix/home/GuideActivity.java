/*
 * Shows a scrollable guide built entirely in code from the bundled home-guide.json. The text comes
 * from the current language's block and the detected device profile. onCreate loads the asset,
 * selects the language and the profile, and falls back to G2_NEXT when that language lacks the
 * detected model; any failure shows a toast and finishes. render() rebuilds the whole view tree
 * and replaces the content view. It is called again whenever a profile is chosen from the menu of
 * four listed profiles. The activity finishes whenever it stops, except during a configuration
 * change.
 */
package info.syvolix.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import info.syvolix.g2modifier.DeviceGuard;
import info.syvolix.g2modifier.LauncherDeviceRules;
import info.syvolix.g2modifier.MenuDialog;
import info.syvolix.g2modifier.RemoteButtonsActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GuideActivity extends Activity {
    private JSONObject source;
    private JSONObject text;
    private String profile;
    /**
     * Menu order: the dialog's which index selects from this array. Each entry must exist under
     * the language's models, or the choose button finishes the activity.
     */
    private final String[] profiles = {"TOX5_LITE_14", "UGOOS_SK4_14",
            "UGOOS_X5M_14", "UGOOS_AM9_PRO_14"};
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // On an untrusted device the activity finishes before any asset is read.
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        HomeLanguage.apply(this);
        try (InputStream input = getAssets().open("home-guide.json");
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[4096];
            // Copies the whole asset into memory 4096 bytes at a time before parsing it as UTF-8
            // JSON.
            for (int read; (read = input.read(data)) != -1;) buffer.write(data, 0, read);
            source = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            // A language missing from the file throws JSONException, which reaches the
            // toast-and-finish handler.
            text = source.getJSONObject("languages").getJSONObject(HomeLanguage.language(this));
            profile = LauncherDeviceRules.profile(Build.BRAND, Build.MODEL,
                    Build.PRODUCT, Build.DEVICE, Build.VERSION.SDK_INT);
            // Only the fallback profile is substituted; render() still throws if that one is also
            // absent.
            if (!text.getJSONObject("models").has(profile)) profile = "G2_NEXT";
            render();
        } catch (Exception ignored) { Toast.makeText(this, R.string.unavailable, Toast.LENGTH_LONG).show(); finish(); }
    }

    /**
     * Converts dp to pixels and rounds; for example, 16 dp at density 2.0 gives 32 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void onStop() {
        super.onStop();
        // Leaving the guide ends it, while a rotation or other configuration change keeps it
        // alive.
        if (!isChangingConfigurations()) finish();
    }

    private void paragraph(LinearLayout parent, String value, int size, boolean selectable) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(Color.WHITE);
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Focusable paragraphs let the D-pad step through long text, and the focus colour marks
        // the current one.
        view.setFocusable(selectable);
        view.setOnFocusChangeListener((item, focused) ->
                item.setBackgroundColor(focused ? Color.rgb(33, 75, 92) : Color.TRANSPARENT));
        parent.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Throws JSONException on any missing key; every caller finishes the activity in that case.
     */
    private void render() throws JSONException {
        JSONObject model = text.getJSONObject("models").getJSONObject(profile);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(7, 19, 31));
        scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(48), dp(24), dp(48), dp(32)); scroll.addView(page);
        // Replacing the content view on each call discards the previous tree, so re-rendering
        // never stacks pages.
        setContentView(scroll);

        // Joins the language's title, the file-level version and the model name.
        String title = text.getString("title") + " · " + source.getString("version") +
                " · " + model.getString("name");
        paragraph(page, title, 26, false);
        Button choose = new Button(this);
        choose.setText(text.getString("choose"));
        page.addView(choose);
        choose.setOnClickListener(view -> {
            try {
                String[] labels = new String[profiles.length];
                // Labels are read when the button is clicked, so each listed profile must be
                // present in the current language.
                for (int i = 0; i < labels.length; i++)
                    labels[i] = text.getJSONObject("models").getJSONObject(profiles[i]).getString("name");
                new MenuDialog.Builder(this).icons(17)
                        .setTitle(text.getString("choose"))
                        .setItems(labels, (dialog, which) -> {
                            // The chosen profile persists in the field and re-renders the page in
                            // place.
                            profile = profiles[which];
                            try { render(); } catch (JSONException ignored) { finish(); }
                        }).show();
            } catch (JSONException ignored) { finish(); }
        });
        paragraph(page, text.getString("intro"), 19, true);
        paragraph(page, model.getString("note"), 19, true);
        JSONArray buttons = model.getJSONArray("buttons");
        for (int i = 0; i < buttons.length(); i++) paragraph(page, buttons.getString(i), 19, true);
        Button remotes = new Button(this); remotes.setText(text.getString("remote"));
        page.addView(remotes);
        remotes.setOnClickListener(view -> startActivity(new Intent(this, RemoteButtonsActivity.class)));
        JSONArray sections = text.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            paragraph(page, section.getString("title") + "\n" + section.getString("body"), 19, true);
        }
        Button close = new Button(this);
        close.setText(android.R.string.ok);
        close.setOnClickListener(view -> finish());
        page.addView(close);
        // Starting focus on the profile button puts D-pad navigation at the top of the page.
        choose.requestFocus();
    }
}
