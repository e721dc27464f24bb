/*
 * Shows the installed and offered versions of the home app and its companion apps, and lets the
 * user download and install an offered update after confirming it. Each channel check and each
 * download runs as a task on one background thread, and each posts its result back to the main
 * thread. All view and field changes happen on the main thread. The pendingChecks counter and the
 * downloading flag stop check rounds from overlapping and stop a second install from starting.
 * They also decide when the retry button becomes enabled. The language comes from a stored
 * preference and is applied before any text is built.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateActivity extends Activity {
    /**
     * A single thread runs tasks in the order they are submitted, so the home check, the companion
     * check and any download never run at the same time. A download confirmed while a check is
     * still queued waits behind that check.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Worker tasks post their results through this handler, so the fields below are only read and
     * written on the main thread and need no locking.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    private ProgressBar progress;
    /**
     * Set when a download starts and cleared when its result is posted back. While it is set, a
     * second install cannot start and retry stays disabled.
     */
    private boolean downloading;
    private Button retry;
    /**
     * Number of channel checks that have not yet posted a result. Zero means no check round is
     * running.
     */
    private int pendingChecks;

    /**
     * Runs before onCreate, so every later localize call sees this locale. Only "uk", "en" or "ru"
     * override the system locale; the empty default or any other stored value keeps it.
     */
    @Override protected void attachBaseContext(Context base) {
        var prefs = base.getSharedPreferences("home-language", Context.MODE_PRIVATE);
        String language = prefs.getString("language", "");
        if (Arrays.asList("uk", "en", "ru").contains(language)) {
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(language));
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A rejected device finishes here, before any view is built or any network check starts.
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        setContentView(buildUi());
        // Must come after buildUi, because checkUpdates uses the progress and content views that
        // buildUi creates.
        checkUpdates();
    }

    private View buildUi() {
        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(getColor(R.color.ctl_background));
        LinearLayout column = column();
        column.setPadding(dp(46), dp(28), dp(46), dp(48));
        root.addView(column);

        TextView title = text(localize("ОБНОВЛЕНИЯ ORBITEL",
            "ОНОВЛЕННЯ ORBITEL", "ORBITEL UPDATES"), 26, R.color.ctl_accent);
        title.setTypeface(null, Typeface.BOLD);
        column.addView(title);
        column.addView(text(localize("Проверка выполняется автоматически. Загрузка и установка — только после вашего подтверждения.",
            "Перевірка виконується автоматично. Завантаження та встановлення — лише після вашого підтвердження.",
            "Checks run automatically. Download and installation begin only after your confirmation."),
            16, R.color.ctl_text_secondary));

        progress = new ProgressBar(this);
        column.addView(progress);
        content = column();
        column.addView(content);
        return root;
    }

    // Starts both channel checks; the retry button is unlocked once both have answered.
    private void checkUpdates() {
        // A call made while checks are pending or a download is running is ignored, so
        // pendingChecks is only ever set to 2 from zero.
        if (pendingChecks > 0 || downloading || isDestroyed()) return;
        pendingChecks = 2;
        progress.setVisibility(View.VISIBLE);
        // Clears the previous round's cards, including their install buttons.
        content.removeAllViews();
        LinearLayout homeSlot = column();
        LinearLayout companionSlot = column();
        content.addView(homeSlot);
        content.addView(companionSlot);
        homeSlot.addView(text("ORBITEL Home…", 20, R.color.ctl_text_primary));
        companionSlot.addView(text(companionTitle() + "…", 20, R.color.ctl_text_primary));
        // Each round creates a new retry button, and the field points to it so that later
        // callbacks enable the button that is currently shown.
        retry = button(localize("ПРОВЕРИТЬ ЕЩЁ РАЗ", "ПЕРЕВІРИТИ ЩЕ РАЗ", "CHECK AGAIN"));
        retry.setEnabled(false);
        retry.setOnClickListener(v -> checkUpdates());
        content.addView(retry);
        fetchChannel(homeSlot, true);
        fetchChannel(companionSlot, false);
    }

    private void fetchChannel(LinearLayout slot, boolean home) {
        worker.execute(() -> {
            // The try block assigns these locals, so they are not effectively final. The copies at
            // 104 are final, which lets the posted lambda capture them.
            UpdateManifest manifest = null; Exception error = null;
            try { manifest = home ? UpdateClient.fetchHome(this) : UpdateClient.fetch(this); }
            catch (Exception exception) { error = exception; Log.e("TZ-RTG2-UPDATE", "Update channel check failed", exception); }
            UpdateManifest result = manifest; Exception failure = error;
            main.post(() -> {
                // A result that arrives after the activity is finishing or destroyed is dropped
                // without touching the views.
                if (isDestroyed() || isFinishing()) return;
                slot.removeAllViews();
                if (failure != null) {
                    slot.addView(text((home ? "ORBITEL Home: " : companionTitle() + ": ") +
                        localize("не удалось проверить — ", "не вдалося перевірити — ", "check failed — ") +
                        failure.getMessage(), 17, R.color.ctl_text_primary));
                } else if (home) {
                    slot.addView(releaseCard("ORBITEL Home", result.require("home")));
                } else {
                    slot.addView(releaseCard("ORBITEL TV Search / STESH", result.require("stesh")));
                    if (ComponentPolicy.allowed(RemotePanelActions.profile(), "info.syvolix.g2svision"))
                        slot.addView(releaseCard("G2 AI VISION", result.require("vision")));
                }
                // The second result to arrive hides the progress bar. Retry stays disabled if a
                // download started in the meantime; the download's callback enables it later,
                // because by then pendingChecks is zero.
                if (--pendingChecks == 0) { progress.setVisibility(View.GONE); retry.setEnabled(!downloading); }
            });
        });
    }

    private View releaseCard(String name, UpdateManifest.AppRelease release) {
        // A version code of 0 is shown as "Not installed" in the status line below.
        long installed = UpdateClient.installedVersionCode(this, release.packageName);
        String installedVersion = UpdateClient.installedVersionName(this, release.packageName);
        boolean update = release.isUpdateFor(installed);
        LinearLayout card = column();
        card.setPadding(dp(20), dp(14), dp(20), dp(14));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout details = column();
        TextView title = text(name, 20, R.color.ctl_text_primary); title.setTypeface(null, Typeface.BOLD);
        details.addView(title);
        String status = installed == 0
            ? localize("Не установлено", "Не встановлено", "Not installed") : installedVersion;
        // With installed "1.2", offered "1.3" and update true, the line reads "1.2 → 1.3". Without
        // an update it reads just "1.2".
        details.addView(text(status + (update ? " → " + release.versionName : ""),
            14, R.color.ctl_text_secondary));
        // Zero width with weight 1 lets the details take the spare row width and pushes the button
        // to the end.
        header.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Button install = button(update ? localize("Обновить", "Оновити", "Update")
            : localize("Актуально", "Актуально", "Up to date"));
        // The button is enabled and wired to the confirm dialog only when the release is an
        // update. Otherwise it is a disabled "Up to date" label.
        install.setEnabled(update);
        if (update) install.setOnClickListener(v -> confirmInstall(release, install));
        header.addView(install);
        card.addView(header);

        // Picks the changelog by the language of the first locale, which is the locale
        // attachBaseContext may have set.
        String bundled = release.changelog(getResources().getConfiguration().getLocales()
            .get(0).getLanguage());
        TextView changelog = text(bundled, 15, R.color.ctl_text_primary);
        changelog.setVisibility(View.GONE);
        Button changelogToggle = button(localize("Что нового ▾", "Що нового ▾", "What's new ▾"));
        changelogToggle.setOnClickListener(v -> {
            // Each click flips the changelog's visibility. The arrow shows ▾ while it is collapsed
            // and ▴ while it is expanded.
            boolean next = changelog.getVisibility() != View.VISIBLE;
            changelog.setVisibility(next ? View.VISIBLE : View.GONE);
            changelogToggle.setText(localize("Что нового", "Що нового", "What's new") + (next ? " ▴" : " ▾"));
        });
        card.addView(changelogToggle); card.addView(changelog);
        return panel(card);
    }

    /**
     * Uses the same policy check as fetchChannel, so the title matches whether a vision card is
     * shown.
     */
    private String companionTitle() {
        return ComponentPolicy.allowed(RemotePanelActions.profile(), "info.syvolix.g2svision")
            ? "STESH / AI VISION" : "STESH";
    }

    private void confirmInstall(UpdateManifest.AppRelease release, Button button) {
        // A download can start while this dialog is open, so downloadAndInstall repeats the same
        // check when the user confirms.
        if (downloading) return;
        new AlertDialog.Builder(this)
            .setTitle(localize("Установить обновление?", "Встановити оновлення?", "Install update?"))
            .setMessage(release.packageName + "\n" + release.versionName + "\n\n" +
                release.changelog(getResources().getConfiguration().getLocales().get(0).getLanguage()))
            .setNegativeButton(localize("ОТМЕНА", "СКАСУВАТИ", "CANCEL"), null)
            .setPositiveButton(localize("УСТАНОВИТЬ", "ВСТАНОВИТИ", "INSTALL"),
                (d, w) -> downloadAndInstall(release, button)).show();
    }

    private void downloadAndInstall(UpdateManifest.AppRelease release, Button button) {
        if (downloading) return;
        // Disabling retry and this button before the task is queued stops a new check round or a
        // second tap from starting during the download.
        downloading = true; retry.setEnabled(false); button.setEnabled(false);
        button.setText(localize("ЗАГРУЗКА И ПРОВЕРКА…", "ЗАВАНТАЖЕННЯ ТА ПЕРЕВІРКА…", "DOWNLOADING AND VERIFYING…"));
        worker.execute(() -> {
            try {
                File verifiedApk = UpdateClient.downloadAndVerify(this, release);
                main.post(() -> {
                    downloading = false;
                    // If the activity has gone away, the verified file is deleted, because nothing
                    // will install it.
                    if (isDestroyed() || isFinishing()) { UpdateClient.deleteQuietly(verifiedApk); return; }
                    // Retry is enabled only when no channel check is pending. Otherwise the last
                    // check's callback enables it.
                    retry.setEnabled(pendingChecks == 0);
                    var outcome = VerifiedApkInstaller.install(this, verifiedApk, release, true);
                    // Whether the temporary APK is kept depends on the installer outcome.
                    if (VerifiedApkInstaller.shouldDeleteTemp(outcome)) UpdateClient.deleteQuietly(verifiedApk);
                    if (outcome == VerifiedApkInstaller.Outcome.FAILURE) toast(localize(
                        "Разрешите установку из этого источника и повторите действие.",
                        "Дозвольте встановлення з цього джерела та повторіть дію.",
                        "Allow installs from this source, then try again."));
                    // Whatever the outcome, the button is re-enabled so the user can start the
                    // install again.
                    button.setEnabled(true);
                    button.setText(localize("СКАЧАТЬ И УСТАНОВИТЬ", "ЗАВАНТАЖИТИ ТА ВСТАНОВИТИ", "DOWNLOAD AND INSTALL"));
                });
            } catch (Exception exception) {
                Log.e("TZ-RTG2-UPDATE", "Download/install failed", exception);
                main.post(() -> {
                    // The flag is cleared before the destroy check, so it never stays set after a
                    // failure.
                    downloading = false; if (isDestroyed() || isFinishing()) return;
                    retry.setEnabled(pendingChecks == 0); button.setEnabled(true);
                    button.setText(localize("ПОВТОРИТЬ", "ПОВТОРИТИ", "RETRY"));
                    toast(localize("Обновление заблокировано: ", "Оновлення заблоковано: ",
                        "Update blocked: ") + exception.getMessage());
                });
            }
        });
    }

    private void showError(Exception exception) {
        progress.setVisibility(View.GONE);
        content.removeAllViews();
        content.addView(text(localize("Не удалось проверить обновления:\n",
            "Не вдалося перевірити оновлення:\n", "Unable to check updates:\n") +
            exception.getMessage(), 17, R.color.ctl_text_primary));
        Button button = button(localize("ПОВТОРИТЬ", "ПОВТОРИТИ", "RETRY"));
        button.setOnClickListener(v -> checkUpdates());
        content.addView(button);
    }

    private String formatSize(long bytes) {
        // Divides by 1,048,576 (1024 × 1024). For example, 5,242,880 bytes gives "5.0 MB".
        // Locale.US keeps the decimal point a dot in every UI language.
        return String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0);
    }
    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value;
    }
    private TextView text(String value, int size, int color) {
        TextView result = new TextView(this); result.setText(value); result.setTextSize(size);
        result.setTextColor(getColor(color)); result.setLineSpacing(0, 1.12f);
        result.setPadding(0, dp(8), 0, dp(8)); return result;
    }
    private Button button(String label) {
        Button result = new Button(this); result.setText(label); result.setAllCaps(false);
        // The button is painted unfocused first, and then repainted on each focus change, so focus
        // navigation shows which button is selected.
        result.setFocusable(true); result.setTextColor(Color.WHITE); MenuDialog.paint(result, false);
        result.setOnFocusChangeListener((view, focused) -> MenuDialog.paint(view, focused)); return result;
    }
    private View panel(View child) {
        LinearLayout result = column(); result.setBackgroundColor(getColor(R.color.ctl_panel));
        result.setPadding(dp(8), dp(7), dp(8), dp(7)); result.addView(child);
        // The 12 dp top margin separates stacked cards.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(12), 0, 0);
        result.setLayoutParams(params); return result;
    }
    /**
     * With a display density of 2.0, dp(46) gives 92 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    // Picks the text for the current UI language; anything other than Ukrainian or Russian gets English.
    private String localize(String ru, String uk, String en) {
        String language = getResources().getConfiguration().getLocales().get(0).getLanguage();
        // A language of "de" or "en" returns the English text.
        return "uk".equals(language) ? uk : "ru".equals(language) ? ru : en;
    }
    private void toast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        // Shows the toast centered near the bottom, 40 dp above the edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dp(40)); toast.show();
    }
    /**
     * shutdownNow interrupts the running task and drops queued ones. Results that were already
     * posted still check isDestroyed before touching the views.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
