/*
 * Maps a remote action string to a launchable Intent through one method. Fixed names are checked
 * first; most build an Intent directly, while two build an intent: URI and call parse again so it
 * goes through the same checks as free-form input. Free-form input is parsed, screened for
 * selectors, clip data, URI grant flags, unsupported schemes and non-primitive extras, then
 * resolved to an exported activity whose permission this app holds. The returned Intent is pinned
 * to the resolved component and given only FLAG_ACTIVITY_NEW_TASK.
 */
package info.syvolix.g2modifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

/**
 * Turns a remote action string into an Intent ready to start. Fixed "syvolix:" names map to
 * built-in targets; anything else must be an intent: URI that passes every check below, or an
 * exception is thrown.
 */
public final class RemoteActionValidator {
    public static Intent parse(Context context, String value) throws Exception {
        if ("syvolix:all-apps".equals(value)) {
            return new Intent(Intent.ACTION_MAIN)
                    .setClassName(context.getPackageName(), "info.syvolix.home.MainActivity")
                    .putExtra("info.syvolix.home.OPEN_APPS", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if ("syvolix:stesh-app".equals(value)) {
            // Prefers the TV (leanback) launch entry and falls back to the ordinary launcher
            // entry; if both are null, an exception is thrown.
            Intent intent = context.getPackageManager()
                    .getLeanbackLaunchIntentForPackage("ua.tvsearch.app");
            if (intent == null) {
                intent = context.getPackageManager().getLaunchIntentForPackage("ua.tvsearch.app");
            }
            if (intent == null) {
                throw new IllegalArgumentException("STESH is not installed");
            }
            // Feeding the launch Intent back through parse as a URI makes it pass every check
            // below, including the exported and permission checks.
            return parse(context, intent.toUri(Intent.URI_INTENT_SCHEME));
        }
        if ("syvolix:stesh-search".equals(value)) {
            // The recursive parse ends with setFlags(NEW_TASK), so CLEAR_TOP and SINGLE_TOP are
            // added afterwards; the result carries NEW_TASK, CLEAR_TOP and SINGLE_TOP together.
            return parse(context, new Intent("ua.tvsearch.app.action.START_VOICE")
                    .setClassName("ua.tvsearch.app", "ua.tvsearch.app.MainActivity")
                    .putExtra("ua.tvsearch.app.extra.START_VOICE", true)
                    .toUri(Intent.URI_INTENT_SCHEME))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if ("syvolix:info-overlay".equals(value)) {
            return new Intent(context, OverlayToggleActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if ("syvolix:remote-buttons".equals(value)) {
            return new Intent(context, RemoteButtonsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if ("syvolix:power-menu".equals(value)) {
            return new Intent(context, PowerMenuActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if ("syvolix:quick-settings".equals(value)) {
            return new Intent(context, QuickSettingsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if ("syvolix:recent-apps".equals(value)) {
            return new Intent(context, RecentAppsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if ("syvolix:native-ai".equals(value)) {
            // This call runs while the action is being parsed, before the caller starts the
            // returned Intent.
            RemotePanelActions.nativePicture(context);
            return new Intent(context, NativePictureActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The fixed-name checks above use equals on the literal, so a null value reaches this
        // point and is rejected here. The same happens to an empty string or one longer than 8192
        // characters.
        if (value == null || value.isEmpty() || value.length() > 8192) {
            throw new IllegalArgumentException("Empty/oversized intent");
        }
        Intent parsed = Intent.parseUri(value, Intent.URI_INTENT_SCHEME
                | Intent.URI_ALLOW_UNSAFE);
        // Any selector, clip data or URI permission grant flag causes rejection, so the Intent can
        // neither be redirected through a selector nor hand URI access to the target.
        if (parsed.getSelector() != null || parsed.getClipData() != null
                || (parsed.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)) != 0) {
            throw new IllegalArgumentException("Intent grants/selector forbidden");
        }
        Uri data = parsed.getData();
        // With no data URI the scheme is "", and an empty or null scheme is allowed. Otherwise
        // only https, http, content and android.resource pass.
        String scheme = data == null ? "" : data.getScheme();
        if (scheme != null && !scheme.isEmpty()
                && !scheme.equals("https")
                && !scheme.equals("http")
                && !scheme.equals("content")
                && !scheme.equals("android.resource")) {
            throw new IllegalArgumentException("Unsupported URI scheme");
        }
        Bundle extras = parsed.getExtras();
        if (extras != null) {
            // Each extra must be a String, Boolean or Number. A null value fails every instanceof
            // test, so it is rejected too.
            for (String key : extras.keySet()) {
                Object entry = extras.get(key);
                if (!(entry instanceof String) && !(entry instanceof Boolean)
                        && !(entry instanceof Number)) {
                    throw new IllegalArgumentException("Only primitive extras");
                }
            }
        }
        // MATCH_DEFAULT_ONLY limits resolution to activities that accept CATEGORY_DEFAULT, which
        // is the set startActivity would consider for an implicit Intent.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(parsed,
                PackageManager.MATCH_DEFAULT_ONLY);
        String movieIntent = "intent:#Intent;action=info.syvolix.g2svision.TOGGLE_PANEL"
                + ";component=info.syvolix.g2svision/.MoviePanelEntryActivity;end";
        // Only this exact URI string, when it does not resolve to an exported activity, gets a
        // localized explanation instead of the generic failure below.
        if (movieIntent.equals(value)
                && (resolved == null || resolved.activityInfo == null
                || !resolved.activityInfo.exported)) {
            // Picks Ukrainian for "uk", Russian for "ru", and English for any other language.
            String language = Locale.getDefault().getLanguage();
            try {
                // A missing package means the panel's app is not installed; if the lookup
                // succeeds, the app is present but lacks a usable entry, so the update message is
                // thrown instead.
                context.getPackageManager().getApplicationInfo("info.syvolix.g2svision", 0);
            } catch (PackageManager.NameNotFoundException error) {
                throw new IllegalArgumentException("uk".equals(language)
                        ? "Щоб відкрити панель фільмів, установіть AI VISION."
                        : "ru".equals(language)
                        ? "Чтобы открыть панель фильмов, установите AI VISION."
                        : "Install AI VISION to open the movie panel.");
            }
            throw new IllegalArgumentException("uk".equals(language)
                    ? "Панель фільмів недоступна. Оновіть AI VISION через інсталятор Home."
                    : "ru".equals(language)
                    ? "Панель фильмов недоступна. Обновите AI VISION через установщик Home."
                    : "The movie panel is unavailable. Update AI VISION with Home Setup.");
        }
        if (resolved == null || resolved.activityInfo == null
                || !resolved.activityInfo.exported) {
            throw new IllegalArgumentException("No exported activity handles intent");
        }
        ActivityInfo target = resolved.activityInfo;
        // A protected activity is accepted only if this app itself holds the required permission.
        if (target.permission != null && context.checkSelfPermission(target.permission)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalArgumentException("Activity requires permission");
        }
        // Pinning the component makes the later launch go to the activity that was just checked,
        // not to whatever resolves at start time.
        parsed.setComponent(new ComponentName(target.packageName, target.name));
        // setFlags replaces every flag from the URI, so any launchFlags value in the input is
        // dropped and only NEW_TASK remains.
        parsed.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return parsed;
    }
}
