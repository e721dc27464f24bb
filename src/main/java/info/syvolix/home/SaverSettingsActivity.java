/*
 * Builds the screensaver settings screen in code and keeps every slow or system-touching action
 * off the main thread. draw() rebuilds the whole view tree from the "home-saver" preferences and
 * is called again after each change, so labels always reflect the stored values. Background work
 * goes through one single-thread executor, and its results come back to the main thread through a
 * Handler. A shared busy flag, set before work starts and cleared in the posted result, makes
 * buttons ignore taps while a job or gallery task runs. onDestroy cancels the gallery task and
 * drops pending posts; posted results also check isDestroyed().
 */
package info.syvolix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import info.syvolix.g2modifier.ColorScheme;
import info.syvolix.g2modifier.DreamControl;
import info.syvolix.g2modifier.MenuTiles;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SaverSettingsActivity extends Activity {
    /**
     * Intent extra that makes the gallery download prompt open on launch. Work exists so job() can
     * take lambdas that throw checked exceptions, which Runnable cannot.
     */
    static final String OPEN_GALLERY_DOWNLOAD = "open-gallery-download"; private interface Work { void run() throws Exception; }
    /**
     * A single thread runs tasks in the order they are queued, so a settings job and a gallery
     * task never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * status and panel are replaced on every draw(), so code must read these fields after the
     * latest redraw.
     */
    private LinearLayout panel; private TextView status; private Future<?> galleryJob; private boolean busy;

    private SharedPreferences prefs() { return getSharedPreferences("home-saver", MODE_PRIVATE); }
    /**
     * Any language other than "uk" or "ru", including an unknown value, falls back to English.
     */
    private String localize(String en, String uk, String ru) { String language = HomeLanguage.language(this); return language.equals("uk") ? uk : language.equals("ru") ? ru : en; }
    /**
     * Labels are matched to SaverPolicy.THEMES by position, both for the current-theme button and
     * in chooseTheme(), so the two arrays must list themes in the same order.
     */
    private String[] themes() {
        return new String[]{
                localize("Clock", "Годинник", "Часы"),
                localize("Currencies", "Валюти", "Валюты"),
                localize("Stocks", "Біржі", "Биржи"),
                localize("Crypto", "Криптовалюти", "Криптовалюты"),
                localize("Nature · 50 scenes", "Природа · 50 сцен", "Природа · 50 сцен"),
                localize("Space", "Космос", "Космос"),
                localize("Steampunk", "Стимпанк", "Стимпанк"),
                localize("Industrial", "Індустріал", "Индустриал"),
                "YouTube",
                localize("Cyberpunk", "Кіберпанк", "Киберпанк"),
                localize("Weather", "Погода", "Погода"),
                localize("All images · shuffled", "Усі зображення · випадково", "Все изображения · вперемешку")};
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); HomeLanguage.apply(this);
        // Immersive sticky fullscreen with hidden navigation
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); draw();
        // A null state means first creation, so a screen recreated after a configuration change
        // does not open the prompt again.
        if (state == null && getIntent().getBooleanExtra(OPEN_GALLERY_DOWNLOAD, false)) gallery();
    }

    /**
     * Replaces the whole content view on every call, which discards the previous panel and its
     * buttons.
     */
    private void draw() {
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(ColorScheme.panel(this));
        // The padding values are raw pixels, not dp, unlike the button height.
        panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(36, 20, 36, 20);
        scroll.addView(panel); setContentView(scroll);
        panel.addView(Ui.text(this, localize("Screensaver", "Заставка", "Заставка"), 26));
        TextView active = Ui.text(this, localize("Checking active screensaver…", "Перевірка активної заставки…", "Проверка активной заставки…"), 16);
        panel.addView(active);
        // DreamControl is queried on the worker, and only the finished text is posted back. The
        // captured TextView may belong to an older layout by then, but the isDestroyed() check
        // still stops writes after the activity is gone. Any exception shows a fallback status
        // instead of crashing.
        worker.execute(() -> { String text; try { text = DreamControl.selected(this) ? localize("Active: SYVOLIX", "Активна: SYVOLIX", "Активна: SYVOLIX") : localize("Active: system screensaver. Enable SYVOLIX below to replace it.", "Активна: системна заставка. Увімкніть SYVOLIX нижче для заміни.", "Активна: системная заставка. Включите SYVOLIX ниже для замены."); } catch (Exception error) { text = localize("Status unavailable · check Home control", "Стан недоступний · перевірте керування Home", "Статус недоступен · проверьте управление Home"); } String message = text; main.post(() -> { if (!isDestroyed()) active.setText(message); }); });

        TextView note = Ui.text(this, localize("Starts when Android is idle. Video players can keep the screen awake. Any remote key returns to your screen.", "Запускається під час бездіяльності Android. Плеєри можуть утримувати екран активним. Будь-яка кнопка пульта повертає до екрана.", "Запускается при бездействии Android. Плееры могут удерживать экран активным. Любая кнопка пульта возвращает к экрану."), 16);
        note.setPadding(0, 12, 0, 16); panel.addView(note);

        // The stored theme goes through SaverPolicy.theme before its index is looked up, and the
        // default is "clock".
        String theme = SaverPolicy.theme(prefs().getString("theme", "clock")); int themeIndex = Arrays.asList(SaverPolicy.THEMES).indexOf(theme);
        button("◈  " + localize("Theme: ", "Тема: ", "Тема: ") + themes()[themeIndex], this::chooseTheme);
        // Delay is stored in seconds and shown as whole minutes, so 300 shows 5 and 90 shows 1.
        // The chosen idle time is pushed to the system only when SYVOLIX is already the selected
        // screensaver. commit() is used because this runs on the worker and the redraw follows.
        int delay = SaverPolicy.delay(prefs().getInt("delay", 300)); button("◷  " + localize("Start after: ", "Запуск через: ", "Запуск через: ") + delay / 60 + localize(" min", " хв", " мин"), () -> new StableDialog(this).icons(10).setTitle(localize("Idle time", "Час бездіяльності", "Время бездействия")).setItems(new String[]{"2 min", "5 min", "10 min", "15 min", "30 min"}, (dialog, which) -> { int value = new int[]{120, 300, 600, 900, 1800}[which]; job(() -> { if (DreamControl.selected(this)) DreamControl.enable(this, value); prefs().edit().putInt("delay", value).commit(); }, localize("Idle time saved", "Час бездіяльності збережено", "Время бездействия сохранено")); }).show());
        // The scene length is a display-only setting, so it is saved with apply() and redrawn at
        // once on the main thread rather than through job(). For example, choosing "120 s" stores
        // 120.
        int slide = SaverPolicy.slideSeconds(prefs().getInt("slide", 60)); button("▧  " + localize("Change scene: ", "Зміна сцени: ", "Смена сцены: ") + slide + " s", () -> new StableDialog(this).icons(0).setTitle(localize("Scene duration", "Тривалість сцени", "Длительность сцены")).setItems(new String[]{"30 s", "60 s", "120 s", "300 s"}, (dialog, which) -> { prefs().edit().putInt("slide", new int[]{30, 60, 120, 300}[which]).apply(); draw(); }).show());
        // Reads the current value again instead of using the captured shift, and the default is
        // true. So on a fresh install the first tap stores false.
        boolean shift = prefs().getBoolean("oled-shift", true); button("OLED · " + localize("Pixel shift: ", "Зсув пікселів: ", "Сдвиг пикселей: ") + localize(shift ? "on" : "off", shift ? "увімкнено" : "вимкнено", shift ? "включён" : "выключен"), () -> { prefs().edit().putBoolean("oled-shift", !prefs().getBoolean("oled-shift", true)).apply(); draw(); });
        // The label shows the stored key ("material" or "photo"), not the localized dialog entry.
        button(localize("Weather style: ", "Стиль погоди: ", "Стиль погоды: ") + prefs().getString("weather-style", "material"), () -> new StableDialog(this).icons(0).setTitle(localize("Weather style", "Стиль погоди", "Стиль погоды")).setItems(new String[]{"Material", localize("Photorealistic", "Фотореалізм", "Фотореализм")}, (dialog, which) -> { prefs().edit().putString("weather-style", which == 0 ? "material" : "photo").apply(); draw(); }).show());
        button("▶  " + localize("YouTube video link", "Посилання на відео YouTube", "Ссылка на видео YouTube"), this::youtube);
        button("↓  " + localize("Download the full 4K gallery", "Завантажити повну 4K-галерею", "Загрузить полную 4K-галерею"), this::gallery);
        // Removal runs only after confirmation, and the dialog's message notes that bundled images
        // are unaffected.
        button("×  " + localize("Remove downloaded gallery", "Видалити завантажену галерею", "Удалить загруженную галерею"), () -> new StableDialog(this).setTitle(localize("Remove downloaded images?", "Видалити завантажені зображення?", "Удалить загруженные изображения?")).setMessage(localize("Bundled images remain available.", "Вбудовані зображення залишаться доступними.", "Встроенные изображения останутся доступны.")).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, (dialog, which) -> galleryWork(true)).show());
        // Enables SYVOLIX with the stored delay, default 300 s, passed through SaverPolicy.delay,
        // and runs on the worker because DreamControl may throw.
        button("✓  " + localize("Enable SYVOLIX screensaver", "Увімкнути заставку SYVOLIX", "Включить заставку SYVOLIX"), () -> job(() -> DreamControl.enable(this, SaverPolicy.delay(prefs().getInt("delay", 300))), localize("Enabled", "Увімкнено", "Включено")));
        button("▷  " + localize("Show now", "Показати зараз", "Показать сейчас"), () -> startActivity(new Intent(this, SaverPreviewActivity.class)));
        button("↶  " + localize("Restore previous system screensaver", "Повернути попередню системну заставку", "Вернуть прежнюю системную заставку"), () -> job(() -> DreamControl.restore(this), localize("Previous settings restored", "Попередні налаштування відновлено", "Прежние настройки восстановлены")));
        // Falls back to the general settings screen when no activity handles the dream settings
        // intent. A launch failure shows a toast instead of crashing.
        button("⚙  " + localize("Android screensaver settings", "Налаштування заставки Android", "Настройки заставки Android"), () -> { try { Intent settings = new Intent(Settings.ACTION_DREAM_SETTINGS); startActivity(settings.resolveActivity(getPackageManager()) == null ? new Intent(Settings.ACTION_SETTINGS) : settings); } catch (Exception error) { Toast.makeText(this, R.string.unavailable, Toast.LENGTH_LONG).show(); } });
        // Written after all buttons, so gallery and job results replace this note until the next
        // redraw.
        status = Ui.text(this, localize("Stock screensaver is preserved. Financial information may be delayed. YouTube needs internet and a video that allows embedding.", "Штатна заставка зберігається. Фінансові дані можуть затримуватись. YouTube потребує інтернету та відео з дозволеним вбудовуванням.", "Штатная заставка сохраняется. Финансовые данные могут задерживаться. YouTube требует интернет и видео с разрешённым встраиванием."), 14); panel.addView(status);
        button(localize("Back", "Назад", "Назад"), this::finish); MenuTiles.group(panel, 0);
    }

    /**
     * Every button is gated on busy, so taps during background work are dropped rather than
     * queued. The height is 48 dp and the bottom margin is 5 px.
     */
    private void button(String text, Runnable action) { Button button = Ui.button(this, text, () -> { if (!busy) action.run(); }); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)); p.bottomMargin = 5; panel.addView(button, p); }

    private void chooseTheme() {
        // The icon counts are per item in the same order as themes(). The selected index is mapped
        // back to the THEMES key before it is saved.
        new StableDialog(this).icons(10, 12, 12, 12, 0, 0, 0, 0, 2).setTitle(localize("Theme", "Тема", "Тема")).setItems(themes(), (dialog, which) -> { prefs().edit().putString("theme", SaverPolicy.THEMES[which]).apply(); draw(); }).show();
    }

    /**
     * The positive button's listener is replaced after the dialog is shown, so an invalid link
     * keeps the dialog open with an error instead of the default dismiss. A link counts as valid
     * when SaverPolicy.youtubeId returns a non-empty id. Saving it also switches the theme to
     * "youtube".
     */
    private void youtube() { EditText editor = new EditText(this); editor.setSingleLine(true); editor.setText(prefs().getString("youtube", "")); editor.setHint("https://www.youtube.com/watch?v=…"); AlertDialog dialog = new AlertDialog.Builder(this).setTitle("YouTube").setView(editor).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create(); dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> { String link = editor.getText().toString().trim(); if (SaverPolicy.youtubeId(link).isEmpty()) { editor.setError(localize("Enter an HTTPS YouTube video link", "Введіть HTTPS-посилання на відео YouTube", "Введите HTTPS-ссылку на видео YouTube")); return; } prefs().edit().putString("youtube", link).putString("theme", "youtube").apply(); dialog.dismiss(); draw(); })); dialog.show(); }

    /**
     * Sizes the missing download on the worker, then asks for confirmation on the main thread.
     * busy is cleared before the dialog, so Cancel needs no cleanup. The size rounds up to whole
     * MB: 1 byte shows 1 MB, 1048576 shows 1 MB and 1048577 shows 2 MB. A result of 0 means
     * nothing is missing, and no dialog appears.
     */
    private void gallery() { busy = true; status.setText(localize("Checking gallery…", "Перевірка галереї…", "Проверка галереи…")); worker.execute(() -> { try { long missing = SaverGallery.missingBytes(this); main.post(() -> { if (isDestroyed()) return; busy = false; if (missing == 0) { status.setText(localize("Full gallery is ready", "Повна галерея готова", "Полная галерея готова")); return; } new StableDialog(this).setTitle(localize("Full 4K gallery", "Повна 4K-галерея", "Полная 4K-галерея")).setMessage(localize("Space, steampunk, industrial and cyberpunk: 50 images each. Download ", "Космос, стимпанк, індустріал і кіберпанк: по 50 зображень. Завантажити ", "Космос, стимпанк, индустриал и киберпанк: по 50 изображений. Загрузить ") + (missing + 1_048_575) / 1_048_576 + " MB?").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, (dialog, which) -> galleryWork(false)).show(); }); } catch (Exception error) { main.post(() -> { busy = false; if (!isDestroyed()) status.setText(localize("Gallery unavailable", "Галерея недоступна", "Галерея недоступна")); }); } }); }

    /**
     * Keeps the Future so onDestroy can cancel it with an interrupt. Progress callbacks post each
     * loaded/total pair to the status line. gallery-revision is stamped with the current time
     * after every attempt, whether it succeeded, failed or removed files. On failure the message
     * says completed images remain.
     */
    private void galleryWork(boolean remove) { busy = true; status.setText(localize("Preparing…", "Підготовка…", "Подготовка…")); galleryJob = worker.submit(() -> { String text; try { if (remove) SaverGallery.removeDownloads(this); else SaverGallery.download(this, (loaded, total) -> main.post(() -> { if (!isDestroyed()) status.setText(localize("Downloading ", "Завантаження ", "Загрузка ") + loaded + " / " + total); })); text = remove ? localize("Downloaded images removed", "Завантажені зображення видалено", "Загруженные изображения удалены") : localize("Gallery ready · available offline", "Галерея готова · доступна без інтернету", "Галерея готова · доступна без интернета"); } catch (Exception error) { text = localize("Download incomplete. Check internet and free space, then retry; completed images are preserved.", "Завантаження не завершено. Перевірте інтернет і вільне місце та повторіть; готові зображення збережено.", "Загрузка не завершена. Проверьте интернет и свободное место, затем повторите; готовые изображения сохранены."); } prefs().edit().putLong("gallery-revision", System.currentTimeMillis()).apply(); String message = text; main.post(() -> { busy = false; if (!isDestroyed()) status.setText(message); }); }); }

    /**
     * On success the caller's text is shown. On failure the exception message is appended to a
     * generic hint. draw() runs before setText because it creates a new status view, and writing
     * first would update the discarded one.
     */
    private void job(Work work, String success) { busy = true; status.setText(localize("Applying…", "Застосування…", "Применение…")); worker.execute(() -> { String text = success; try { work.run(); } catch (Exception error) { text = localize("Could not apply. Local control must be active. ", "Не вдалося застосувати. Локальне керування має бути активним. ", "Не удалось применить. Локальное управление должно быть активно. ") + error.getMessage(); } String message = text; main.post(() -> { busy = false; if (!isDestroyed()) { draw(); status.setText(message); } }); }); }

    /**
     * shutdown() lets a task already running finish but accepts no new work. Results that task
     * posts later are skipped by their own isDestroyed() checks.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (galleryJob != null) galleryJob.cancel(true); main.removeCallbacksAndMessages(null); worker.shutdown(); }
}
