/*
 * Builds the control screen for a TV box as a scrollable column of panels, each pairing a title,
 * an explanation and a button bound to a Command. A button press goes through execute, which
 * disables the button and runs the command on a single background thread. It then posts back to
 * the main thread to re-enable the button, show a toast built from the returned Result and refresh
 * the audit text. Commands that must start activities or services post that work to the main
 * handler themselves and return a code-0 Result at once. When DeviceGuard rejects the device, a
 * static blocked screen replaces all of this and no audit runs.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * One background thread, so commands and audit reads run strictly in submission order and
     * never in parallel; a slow shell command delays any audit refresh queued behind it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; every view update and every startActivity or startService issued
     * from worker code is posted through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Monospace, selectable audit output; assigned only inside buildUi and written only from
     * callbacks posted to the main handler.
     */
    private TextView audit;

    @Override protected void onCreate(Bundle state) {
        // The theme has to be applied before super.onCreate, so that the views inflated or created
        // afterwards pick up its attributes.
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(state);
        // Brings the overlay service back on each launch only when all three hold: the activated
        // flag was written by startOverlayService, the overlay permission is still granted and the
        // device passes DeviceGuard. The stop action clears the flag, so a service the user
        // stopped is not restarted here.
        if (getSharedPreferences("home-control", MODE_PRIVATE).getBoolean("activated", false)
                && Settings.canDrawOverlays(this) && DeviceGuard.isTrusted(this)) ensureOverlayService();
        // The device check decides between the full control list and the blocked screen; only
        // buildUi assigns audit.
        setContentView(DeviceGuard.isTrusted(this) ? buildUi() : blocked());
        // audit is non-null only after buildUi, so the first audit load is queued only when the
        // full UI is shown.
        if (audit != null) refreshAudit();
    }

    /**
     * Builds one ScrollView holding a single vertical column, and adds panels and section headers
     * in a fixed top-to-bottom order; only the first picture block varies with the device profile.
     */
    private View buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ColorScheme.panel(this));
        LinearLayout root = column();
        // Padding is given in dp and converted to pixels for the current screen density by dp().
        root.setPadding(dp(46), dp(28), dp(46), dp(48));
        scroll.addView(root);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ctl_home_icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        root.addView(icon, new LinearLayout.LayoutParams(dp(150), dp(150)));
        TextView title = text("BRIGHTLINE Home · Control", 30, R.color.ctl_text_primary);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);
        root.addView(text(DeviceLabel.current(), 16, R.color.ctl_accent));
        root.addView(text("Ugoos · Android 14 · Magisk", 14, R.color.ctl_text_secondary));

        // Exactly one of three picture blocks is added: home-only profiles get the stock display
        // settings, the "GB1" profile gets its native picture screen, and every other profile gets
        // the AI VISION launcher plus the movie panel entry.
        if (LauncherDeviceRules.homeOnly(RemotePanelActions.profile())) {
            root.addView(action(
                    localize("ИЗОБРАЖЕНИЕ", "ЗОБРАЖЕННЯ", "PICTURE"),
                    localize("Штатные настройки экрана Android TV.", "Штатні налаштування екрана Android TV.",
                            "Native Android TV display settings."),
                    localize("ОТКРЫТЬ", "ВІДКРИТИ", "OPEN"), () -> {
                        // Command lambdas run on the worker thread, so the activity start is
                        // posted to the main thread; if the display settings screen cannot be
                        // started, the general settings screen is opened instead.
                        main.post(() -> {
                            try {
                                startActivity(new android.content.Intent(Settings.ACTION_DISPLAY_SETTINGS));
                            } catch (Exception ignored) {
                                startActivity(new android.content.Intent(Settings.ACTION_SETTINGS));
                            }
                        });
                        // Returned before the posted launch runs, with empty output, so execute
                        // shows "<name>: done" whatever the launch later does.
                        return new LocalAdbShell.Result(0, "");
                    }));
        } else if ("GB1".equals(RemotePanelActions.profile())) {
            root.addView(action(
                    localize("ЭКРАН / DOLBY", "ЕКРАН / DOLBY", "DISPLAY / DOLBY"),
                    localize(
                            "Родные настройки изображения GB1. Двойное нажатие «Профиль» открывает этот же раздел.",
                            "Рідні налаштування зображення GB1. Подвійне натискання «Профіль» відкриває цей самий розділ.",
                            "Native GB1 display settings. Double-press Profile to open the same panel."),
                    localize("ОТКРЫТЬ", "ВІДКРИТИ", "OPEN"),
                    () -> {
                        main.post(() -> {
                            try {
                                // The intent comes from RemotePanelActions.nativePicture; any
                                // exception from building or starting it is caught here on the
                                // main thread.
                                startActivity(RemotePanelActions.nativePicture(this));
                            } catch (Exception error) {
                                // The failure can only be reported by a toast, because the Result
                                // for this press has already been returned to execute.
                                toast(error.getMessage());
                            }
                        });
                        return new LocalAdbShell.Result(0, "");
                    }));
        } else {
            // Only Build.DEVICE equal to "RMQ" switches to the alternate title and description;
            // the button launches the same package in both cases.
            boolean realtek = "RMQ".equals(android.os.Build.DEVICE);
            root.addView(action(
                    realtek ? "AI VISION · Realtek / OEM" : "G2 AI VISION · AISR / DEMO",
                    realtek
                            ? localize("Настройки изображения производителя и диагностика Realtek. "
                                    + "Функции AISR Amlogic здесь недоступны.",
                            "Налаштування зображення виробника та діагностика Realtek. "
                                    + "Функції AISR Amlogic тут недоступні.",
                            "OEM picture settings and Realtek diagnostics. "
                                    + "Amlogic AISR controls are unavailable on this profile.")
                            : localize("Изображение, уровни AISR, диагностика и восстановление настроек.",
                            "Зображення, рівні AISR, діагностика та відновлення налаштувань.",
                            "Picture, AISR levels, diagnostics and settings restoration."),
                    localize("ОТКРЫТЬ AI VISION", "ВІДКРИТИ AI VISION", "OPEN AI VISION"),
                    () -> launchPackage("info.syvolix.g2svision")));

            // Opens a fixed activity in the AI VISION package through an explicit class name and a
            // custom action.
            root.addView(action(
                    localize("ПАНЕЛЬ ПОВЕРХ ФИЛЬМА", "ПАНЕЛЬ ПОВЕРХ ФІЛЬМУ", "MOVIE SIDE PANEL"),
                    localize(
                            "Настройки изображения во время просмотра. Назначение кнопки — в AI VISION.",
                            "Налаштування зображення під час перегляду. Призначення кнопки — в AI VISION.",
                            "Picture controls during playback. Configure the remote shortcut in AI VISION."),
                    localize("ОТКРЫТЬ ПАНЕЛЬ", "ВІДКРИТИ ПАНЕЛЬ", "OPEN PANEL"),
                    () -> {
                        main.post(() -> {
                            try {
                                // Any failure, including the target package not being installed,
                                // ends in the same install hint toast.
                                startActivity(new android.content.Intent("info.syvolix.g2svision.OPEN_PANEL")
                                        .setClassName("info.syvolix.g2svision",
                                                "info.syvolix.g2svision.MoviePanelEntryActivity"));
                            } catch (Exception error) {
                                toast("Install AI VISION in Setup");
                            }
                        });
                        return new LocalAdbShell.Result(0, "");
                    }));
        }

        root.addView(section(localize("СИСТЕМНЫЙ OVERLAY И ПУЛЬТ", "СИСТЕМНИЙ OVERLAY І ПУЛЬТ",
                "SYSTEM OVERLAY AND REMOTE")));
        // Starting the service first grants the overlay permission through shell, then sets the
        // activated flag and starts the foreground service.
        root.addView(action(
                "BRIGHTLINE Video Info Overlay",
                localize("Разрешение, HDR, звук, CPU, температура, RAM и сеть. Жёлтая кнопка показывает и скрывает overlay; красная открывает питание.",
                        "Роздільна здатність, HDR, звук, CPU, температура, RAM і мережа. Жовта кнопка показує та приховує overlay; червона відкриває живлення.",
                        "Resolution, HDR, audio, CPU, temperature, RAM and network. Yellow toggles the overlay; Red opens the power menu."),
                localize("ЗАПУСТИТЬ СЛУЖБУ", "ЗАПУСТИТИ СЛУЖБУ", "START SERVICE"),
                this::startOverlayService));
        // Sends the toggle action straight to the overlay service, so the overlay can be tested
        // without a remote button.
        root.addView(action(
                localize("Показать или скрыть overlay", "Показати або приховати overlay", "Show or hide overlay"),
                localize("Прямая проверка без кнопки пульта.", "Пряма перевірка без кнопки пульта.",
                        "Direct test without a remote shortcut."),
                localize("ПОКАЗАТЬ / СКРЫТЬ", "ПОКАЗАТИ / ПРИХОВАТИ", "SHOW / HIDE"),
                () -> sendOverlayCommand("info.syvolix.home.action.TOGGLE_OVERLAY")));
        root.addView(action(
                localize("Остановить службу управления", "Зупинити службу керування", "Stop control service"),
                localize(
                        "Отключает overlay, обработку кнопок и автозапуск службы. "
                                + "Главный экран продолжит работать.",
                        "Вимикає overlay, обробку кнопок і автозапуск служби. Головний екран працюватиме далі.",
                        "Stops the overlay, remote listener and service autostart. Home remains available."),
                localize("ОСТАНОВИТЬ", "ЗУПИНИТИ", "STOP"),
                () -> {
                    // The flag is cleared before the service stops, so onCreate does not start it
                    // again on the next launch; commit blocks, which is acceptable because this
                    // lambda runs on the worker thread.
                    getSharedPreferences("home-control", MODE_PRIVATE)
                            .edit()
                            .putBoolean("activated", false)
                            .commit();
                    // stopService is posted to the main thread like the other component calls made
                    // from commands.
                    main.post(() -> stopService(new android.content.Intent(this, InfoOverlayService.class)));
                    return new LocalAdbShell.Result(0, "");
                }));
        // Runs the same command as START SERVICE; both buttons lead to the same permission grant,
        // flag and service start.
        root.addView(action(
                localize("Автоматические кнопки пульта", "Автоматичні кнопки пульта", "Automatic remote buttons"),
                localize(
                        "Красная — расширенное питание. Жёлтая — показать или скрыть overlay. "
                                + "Установщик настраивает кнопки автоматически; tvQuickActions "
                                + "и специальные возможности не нужны.",
                        "Червона — розширене живлення. Жовта — показати або приховати overlay. "
                                + "Інсталятор налаштовує кнопки автоматично; tvQuickActions і спеціальні можливості "
                                + "не потрібні.",
                        "Red opens advanced power. Yellow toggles the overlay. The installer "
                                + "configures both automatically; tvQuickActions and Accessibility are not required."),
                localize("АКТИВИРОВАТЬ", "АКТИВУВАТИ", "ACTIVATE"),
                this::startOverlayService));

        root.addView(section(localize("АВТОЗАПУСК ПРИЛОЖЕНИЯ", "АВТОЗАПУСК ЗАСТОСУНКУ", "APPLICATION AUTOSTART")));
        // The summary text is read once while the screen is built; it reflects a new selection
        // only when the screen is built again.
        root.addView(action(
                localize("Выбрать приложение", "Вибрати застосунок", "Choose application"),
                autostartSummary(),
                localize("ОТКРЫТЬ СПИСОК", "ВІДКРИТИ СПИСОК", "OPEN LIST"),
                () -> openActivity(AutostartActivity.class)));
        root.addView(action(
                localize("ДИАГНОСТИКА И ОТЧЁТЫ", "ДІАГНОСТИКА ТА ЗВІТИ", "DIAGNOSTICS AND REPORTS"),
                localize(
                        "Проверка служб, разрешений и состояния Home. Отправка отчёта "
                                + "только после подтверждения.",
                        "Перевірка служб, дозволів і стану Home. Надсилання звіту лише після підтвердження.",
                        "Check Home services, permissions and state. Reports are sent only after confirmation."),
                localize("ОТКРЫТЬ", "ВІДКРИТИ", "OPEN"),
                () -> openActivity(DiagnosticsActivity.class)));

        root.addView(section(localize("ОБНОВЛЕНИЯ", "ОНОВЛЕННЯ", "UPDATES")));
        root.addView(action(
                localize("Home, STESH и AI VISION", "Home, STESH і AI VISION", "Home, STESH and AI VISION"),
                localize("Проверяет подписанный канал BRIGHTLINE. Установка начинается только после подтверждения.",
                        "Перевіряє підписаний канал BRIGHTLINE. Встановлення починається лише після підтвердження.",
                        "Checks the signed BRIGHTLINE channel. Installation starts only after confirmation."),
                localize("ПРОВЕРИТЬ ОБНОВЛЕНИЯ", "ПЕРЕВІРИТИ ОНОВЛЕННЯ", "CHECK UPDATES"),
                () -> openActivity(UpdateActivity.class)));

        root.addView(section(localize("СКОРОСТЬ ИНТЕРФЕЙСА", "ШВИДКІСТЬ ІНТЕРФЕЙСУ", "INTERFACE SPEED")));
        // The scale is passed as a float; the next action passes 0f to turn the three system
        // scales off.
        root.addView(action(
                localize("Ускорить системные анимации", "Прискорити системні анімації", "Speed up system animations"),
                localize(
                        "Устанавливает Window, Transition и Animator duration scale на 0.5×. "
                                + "Интерфейс реагирует быстрее, но сами эффекты сохраняются.",
                        "Встановлює Window, Transition та Animator duration scale на 0.5×. "
                                + "Інтерфейс реагує швидше, але самі ефекти зберігаються.",
                        "Sets Window, Transition and Animator duration scale to 0.5×. "
                                + "The interface responds faster while keeping visual effects."),
                localize("УСКОРИТЬ ДО 0.5×", "ПРИСКОРИТИ ДО 0.5×", "SET 0.5×"),
                () -> RtG2Actions.setAnimationScale(this, 0.5f)));
        root.addView(action(
                localize("Мгновенные переходы", "Миттєві переходи", "Instant transitions"),
                localize(
                        "Устанавливает три системных масштаба анимации на 0×. "
                                + "Анимации отключаются полностью.",
                        "Встановлює три системні масштаби анімації на 0×. Анімації вимикаються повністю.",
                        "Sets all three system animation scales to 0× and disables animations completely."),
                localize("ОТКЛЮЧИТЬ АНИМАЦИИ", "ВИМКНУТИ АНІМАЦІЇ", "DISABLE ANIMATIONS"),
                () -> RtG2Actions.setAnimationScale(this, 0f)));
        // Restoring is delegated wholly to RtG2Actions.restoreAnimationScale; its Result drives
        // the toast like any other command.
        root.addView(action(
                localize("Вернуть исходную скорость", "Повернути початкову швидкість", "Restore original speed"),
                localize(
                        "Восстанавливает значения, сохранённые перед первым изменением. "
                                + "Если сохранения нет — возвращает стандартные 1×.",
                        "Відновлює значення, збережені перед першою зміною. "
                                + "Якщо збереження немає — повертає стандартні 1×.",
                        "Restores the values saved before the first change. If no backup exists, "
                                + "it restores the standard 1×."),
                localize("ВОССТАНОВИТЬ", "ВІДНОВИТИ", "RESTORE"),
                () -> RtG2Actions.restoreAnimationScale(this)));

        root.addView(section(localize("РАСШИРЕННОЕ ПИТАНИЕ", "РОЗШИРЕНЕ ЖИВЛЕННЯ", "ADVANCED POWER")));
        root.addView(action(
                localize("Открыть расширенное питание", "Відкрити розширене живлення", "Open advanced power"),
                localize("Прямая проверка меню. На пульте меню открывается красной кнопкой.",
                        "Пряма перевірка меню. На пульті меню відкривається червоною кнопкою.",
                        "Direct menu test. The remote Red button opens this menu."),
                localize("ОТКРЫТЬ МЕНЮ", "ВІДКРИТИ МЕНЮ", "OPEN MENU"),
                () -> sendOverlayCommand("info.syvolix.home.POWER_MENU")));

        // Runs a fixed command line through the local shell; because its output is not empty,
        // execute shows that output under the action name instead of "done".
        root.addView(action(
                localize("Проверить локальный ADB", "Перевірити локальний ADB", "Test local ADB"),
                localize(
                        "При первом запуске подтвердите RSA-ключ BRIGHTLINE на экране. "
                                + "Команды идут только на 127.0.0.1:5555.",
                        "Під час першого запуску підтвердьте RSA-ключ BRIGHTLINE на екрані. "
                                + "Команди йдуть лише на 127.0.0.1:5555.",
                        "Confirm the BRIGHTLINE RSA key on first launch. Commands are sent only to 127.0.0.1:5555."),
                localize("ПРОВЕРИТЬ", "ПЕРЕВІРИТИ", "TEST"),
                () -> RtG2Actions.shell(this, "getprop ro.product.model; id")));
        // The button label here is a fixed English string for every language.
        root.addView(action(
                localize("Перезагрузка", "Перезапуск", "Reboot"),
                localize("Без изменения прошивки.", "Без зміни прошивки.", "Does not modify firmware."),
                "REBOOT",
                () -> RtG2Actions.shell(this, "reboot")));
        root.addView(action(
                "Recovery",
                localize("Перезагрузить приставку в штатный recovery.",
                        "Перезапустити приставку у штатний recovery.", "Reboot the box into stock recovery."),
                localize("REBOOT RECOVERY", "REBOOT RECOVERY", "REBOOT RECOVERY"),
                () -> RtG2Actions.shell(this, "reboot recovery")));

        root.addView(section(localize("ИСПРАВЛЕНИЕ ГРОМКОСТИ", "ВИПРАВЛЕННЯ ГУЧНОСТІ", "VOLUME FIX")));
        // Step 1 and step 2 are separate commands; the descriptions expect the user to run them in
        // this order with a manual check between them.
        root.addView(action(
                localize("Шаг 1 · подготовить Android volume", "Крок 1 · підготувати Android volume",
                        "Step 1 · prepare Android volume"),
                localize(
                        "Временно отключает CEC Volume Control и выставляет системный "
                                + "STREAM_MUSIC на максимум 25/25. Затем в Set up remote buttons выберите Google TV.",
                        "Тимчасово вимикає CEC Volume Control і встановлює системний STREAM_MUSIC на максимум "
                                + "25/25. Потім у Set up remote buttons виберіть Google TV.",
                        "Temporarily disables CEC Volume Control and raises STREAM_MUSIC to 25/25. "
                                + "Then select Google TV in Set up remote buttons."),
                localize("ВЫСТАВИТЬ 25/25", "ВСТАНОВИТИ 25/25", "SET 25/25"),
                () -> RtG2Actions.prepareVolume(this)));
        root.addView(action(
                localize("Шаг 2 · вернуть HDMI CEC", "Крок 2 · повернути HDMI CEC", "Step 2 · restore HDMI CEC"),
                localize(
                        "После проверки шкалы 25 верните управление громкостью на CEC или IR.",
                        "Після перевірки шкали 25 поверніть керування гучністю на CEC або IR.",
                        "After confirming 25, return volume control to CEC or IR."),
                localize("ВКЛЮЧИТЬ CEC VOLUME", "УВІМКНУТИ CEC VOLUME", "ENABLE CEC VOLUME"),
                () -> RtG2Actions.restoreCec(this)));

        // Opens general settings and asks the app, by broadcast, to navigate to the remote buttons
        // page.
        root.addView(action(
                localize("Настройка кнопок пульта", "Налаштування кнопок пульта", "Remote button setup"),
                localize("Открывает штатный раздел Set up remote buttons для Power, громкости и входа.",
                        "Відкриває штатний розділ Set up remote buttons для Power, гучності та входу.",
                        "Opens the stock Set up remote buttons panel for Power, volume and input."),
                localize("ОТКРЫТЬ", "ВІДКРИТИ", "OPEN"), this::openRemoteButtons));
        root.addView(action(
                localize("Назначение кнопок и Live TV", "Призначення кнопок та Live TV", "App buttons and Live TV"),
                localize("Любимое приложение, настройки, дополнительная кнопка и Live TV.",
                        "Улюблений застосунок, налаштування, додаткова кнопка та Live TV.",
                        "Favorite app, settings, custom button and Live TV."),
                localize("НАЗНАЧИТЬ", "ПРИЗНАЧИТИ", "ASSIGN"),
                () -> openActivity(RemoteButtonsActivity.class)));

        root.addView(section(localize("ФАЙЛОВЫЙ МЕНЕДЖЕР ANDROID TV 14", "ФАЙЛОВИЙ МЕНЕДЖЕР ANDROID TV 14",
                "ANDROID TV 14 FILE MANAGER")));
        // Both store entries go through market(), which builds a market URI for the given package
        // id.
        root.addView(action(
                "File Manager Plus",
                localize("Установите и один раз предоставьте доступ к файлам.",
                        "Встановіть і один раз надайте доступ до файлів.",
                        "Install it and grant file access once."),
                localize("ОТКРЫТЬ GOOGLE PLAY", "ВІДКРИТИ GOOGLE PLAY", "OPEN GOOGLE PLAY"),
                () -> market("com.alphainventor.filemanager")));
        root.addView(action(
                "LocalSend",
                localize(
                        "Отправить → Файл → выбрать File Manager Plus → Всегда. "
                                + "Не выбирайте Activity Stub.",
                        "Надіслати → Файл → вибрати File Manager Plus → Завжди. "
                                + "Не вибирайте Activity Stub.",
                        "Send → File → choose File Manager Plus → Always. "
                                + "Do not choose Activity Stub."),
                localize("ОТКРЫТЬ GOOGLE PLAY", "ВІДКРИТИ GOOGLE PLAY", "OPEN GOOGLE PLAY"),
                () -> market("org.localsend.localsend_app")));
        // Launches the system document picker so the user can see which handler answers.
        root.addView(action(
                localize("Проверить системный выбор файла", "Перевірити системний вибір файлу",
                        "Test system file picker"),
                localize(
                        "Открывает ACTION_OPEN_DOCUMENT и позволяет проверить назначенный обработчик.",
                        "Відкриває ACTION_OPEN_DOCUMENT і дозволяє перевірити призначений обробник.",
                        "Opens ACTION_OPEN_DOCUMENT to verify the selected handler."),
                localize("ОТКРЫТЬ ФАЙЛ", "ВІДКРИТИ ФАЙЛ", "OPEN FILE"),
                this::openDocument));
        // Opens the default-apps settings page through a plain action intent.
        root.addView(action(
                localize("Сбросить ошибочный Activity Stub", "Скинути помилковий Activity Stub",
                        "Reset incorrect Activity Stub"),
                localize(
                        "Открывает системные настройки приложений по умолчанию, "
                                + "где можно очистить неверное назначение.",
                        "Відкриває системні налаштування типових застосунків, де можна очистити неправильне призначення.",
                        "Opens default-app settings where the incorrect association can be cleared."),
                localize("ПРИЛОЖЕНИЯ ПО УМОЛЧАНИЮ", "ТИПОВІ ЗАСТОСУНКИ", "DEFAULT APPS"),
                () -> open(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)));

        root.addView(action(
                localize("Главный экран и обои", "Головний екран і шпалери", "Home and wallpapers"),
                localize("Свои обои, ряды и избранное — в настройках Home.",
                        "Власні шпалери, ряди й обране — у налаштуваннях Home.",
                        "Custom wallpaper, channels and favorites in Home settings."),
                localize("ОТКРЫТЬ HOME", "ВІДКРИТИ HOME", "OPEN HOME"),
                () -> {
                    // Explicit component inside this same package, named with getPackageName(), so
                    // another app's class of that name is never targeted; the start is posted to
                    // the main thread.
                    main.post(() -> startActivity(new android.content.Intent()
                            .setClassName(getPackageName(), "info.syvolix.home.MainActivity")));
                    return new LocalAdbShell.Result(0, "");
                }));
        // StockHome.restore runs on the worker thread and its Result is shown like any other
        // command.
        root.addView(action(
                localize("Вернуть штатный HOME", "Повернути штатний HOME", "Restore stock HOME"),
                localize("Возвращает системный лаунчер, сохраняя BRIGHTLINE Home и его данные.",
                        "Повертає системний лаунчер зі збереженням BRIGHTLINE Home та його даних.",
                        "Returns to the system launcher, preserving BRIGHTLINE Home and its data."),
                localize("ВОССТАНОВИТЬ HOME", "ВІДНОВИТИ HOME", "RESTORE HOME"),
                () -> StockHome.restore(this)));

        root.addView(section(localize(
                "STESH · ПОДПИСКИ · ПОКУПКА ТВ-БОКСОВ",
                "STESH · ПЕРЕДПЛАТИ · КУПІВЛЯ ТВ-БОКСІВ",
                "STESH · SUBSCRIPTIONS · TV-BOX SHOPPING")));
        // Each install action passes a path to an APK bundled in the app's assets to
        // AssetApkInstaller.install.
        root.addView(action(
                "BRIGHTLINE TV Search / STESH",
                localize("TV Search 2.1.44 с серверной проверкой доступа.",
                        "TV Search 2.1.44 із серверною перевіркою доступу.",
                        "TV Search 2.1.44 with server-side access validation."),
                localize("УСТАНОВИТЬ", "ВСТАНОВИТИ", "INSTALL"),
                () -> AssetApkInstaller.install(this, "payload/rtg2/apps/STESH.apk")));
        root.addView(action(
                localize("Подписки", "Передплати", "Subscriptions"),
                localize("Каталог сервисов подписки для ТВ.", "Каталог сервісів передплати для ТВ.",
                        "TV subscription services catalogue."),
                localize("УСТАНОВИТЬ", "ВСТАНОВИТИ", "INSTALL"),
                () -> AssetApkInstaller.install(
                        this, "payload/rtg2/apps/Subscriptions_v1.0.7.apk")));
        root.addView(action(
                localize("ТВ-боксы и скидки", "ТВ-бокси та знижки", "TV boxes and discounts"),
                localize("BRIGHTLINE: Украина, AliExpress, Amazon и промокоды.",
                        "BRIGHTLINE: Україна, AliExpress, Amazon і промокоди.",
                        "BRIGHTLINE: Ukraine, AliExpress, Amazon and promo codes."),
                localize("УСТАНОВИТЬ", "ВСТАНОВИТИ", "INSTALL"),
                () -> AssetApkInstaller.install(this, "payload/rtg2/apps/TV_Boxes_v1.0.1.apk")));
        // Opens the page with ACTION_VIEW through url().
        root.addView(action(
                localize("Страница RockTek G2", "Сторінка RockTek G2", "RockTek G2 page"),
                localize("Обзор, покупки и статус проверенного релиза.",
                        "Огляд, покупки та статус перевіреного релізу.",
                        "Review, shopping links and verified release status."),
                localize("ОТКРЫТЬ BRIGHTLINE", "ВІДКРИТИ BRIGHTLINE", "OPEN BRIGHTLINE"),
                () -> url("https://brightline.example/g2-modifier/")));

        root.addView(section(localize("АУДИТ УСТРОЙСТВА", "АУДИТ ПРИСТРОЮ", "DEVICE AUDIT")));
        // The audit panel is built by hand instead of through action(), because its button
        // refreshes text in place rather than running a Command.
        LinearLayout auditBox = column();
        auditBox.setPadding(dp(20), dp(16), dp(20), dp(16));
        // Placeholder shown until the first refreshAudit result is posted back.
        audit = text(localize("Проверка…", "Перевірка…", "Checking…"), 14, R.color.ctl_text_secondary);
        audit.setTypeface(android.graphics.Typeface.MONOSPACE);
        audit.setTextIsSelectable(true);
        auditBox.addView(audit);
        Button refresh = button(localize("ОБНОВИТЬ АУДИТ", "ОНОВИТИ АУДИТ", "REFRESH AUDIT"));
        // Calls refreshAudit directly, so the button is not disabled and no toast appears.
        refresh.setOnClickListener(v -> refreshAudit());
        auditBox.addView(refresh);
        root.addView(panel(auditBox));
        return scroll;
    }

    /**
     * Builds one panel; name is shown as the title and is also used as the toast prefix by
     * execute.
     */
    private View action(String name, String why, String label, Command command) {
        LinearLayout box = column();
        box.setPadding(dp(20), dp(14), dp(20), dp(14));
        TextView title = text(name, 19, R.color.ctl_text_primary);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        box.addView(title);
        box.addView(text(why, 14, R.color.ctl_text_secondary));
        Button b = button(label);
        // The button itself is passed along so execute can disable it while the command runs.
        b.setOnClickListener(v -> execute(name, b, command));
        box.addView(b);
        return panel(box);
    }

    /**
     * Example toasts: an ok result with empty output gives "Reboot: done", an ok result with
     * output "X" gives "Reboot" then "X" on the next line, and a result that is not ok gives
     * "Error" then the output on the next line.
     */
    private void execute(String name, Button b, Command command) {
        // Disabling blocks a second press from queuing the same command while the first is still
        // pending on the worker.
        b.setEnabled(false);
        worker.execute(() -> {
            LocalAdbShell.Result result = command.run();
            // Every view change happens in this posted callback, because the command ran on the
            // worker thread.
            main.post(() -> {
                b.setEnabled(true);
                toast(result.ok()
                        ? name + (result.output.isEmpty()
                        ? localize(": готово", ": готово", ": done")
                        : "\n" + result.output)
                        : localize("Ошибка\n", "Помилка\n", "Error\n") + result.output);
                // The audit is refreshed after every command, so state changed by the command
                // shows up; the read is queued behind any commands still waiting.
                refreshAudit();
            });
        });
    }

    /**
     * Wraps a settings action in an intent; SafeActivityLaunch.open performs the launch and
     * produces the Result.
     */
    private LocalAdbShell.Result open(String action) {
        return SafeActivityLaunch.open(this, new android.content.Intent(action));
    }

    private LocalAdbShell.Result openActivity(Class<? extends Activity> activity) {
        return SafeActivityLaunch.open(this, new android.content.Intent(this, activity));
    }

    /**
     * Prefers the TV (leanback) launch intent and falls back to the ordinary launcher intent; if
     * neither exists the null intent is passed on unchanged to SafeActivityLaunch.open.
     */
    private LocalAdbShell.Result launchPackage(String packageName) {
        android.content.Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        if (intent == null) intent = getPackageManager().getLaunchIntentForPackage(packageName);
        return SafeActivityLaunch.open(this, intent);
    }

    /**
     * Returns one of three texts: disabled, the chosen app's label with the boot delay, or an
     * unavailable notice with the raw package name.
     */
    private String autostartSummary() {
        AutostartPolicy.Selection selection = AutostartConfig.load(this);
        if (!selection.enabled) return localize(
                "Отключено. После загрузки ничего не запускается.",
                "Вимкнено. Після завантаження нічого не запускається.",
                "Disabled. Nothing is launched after boot.");
        try {
            // getApplicationInfo throws when the package is not installed; the catch below turns
            // that into the unavailable text.
            CharSequence label = getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(selection.packageName, 0));
            return localize(
                    "Через 30 секунд после загрузки: ",
                    "Через 30 секунд після завантаження: ",
                    "30 seconds after boot: ") + label;
        } catch (Exception ignored) {
            return localize(
                    "Выбранное приложение недоступно: ",
                    "Вибраний застосунок недоступний: ",
                    "Selected app is unavailable: ") + selection.packageName;
        }
    }

    /**
     * Delivers an action to InfoOverlayService as a foreground-service start intent, which also
     * starts the service when it is not running.
     */
    private LocalAdbShell.Result sendOverlayCommand(String action) {
        try {
            startForegroundService(new android.content.Intent(this, InfoOverlayService.class)
                    .setAction(action));
        } catch (Exception error) {
            // A failed start is logged and returned as code 1 with the exception text, which
            // execute shows after "Error".
            android.util.Log.e("TZ-RTG2-OVERLAY", "Unable to send overlay command", error);
            return new LocalAdbShell.Result(1, error.toString());
        }
        return new LocalAdbShell.Result(0, localize("Команда отправлена", "Команду надіслано", "Command sent"));
    }

    private LocalAdbShell.Result startOverlayService() {
        // Grants the overlay permission through local ADB, then verifies it before starting the service.
        LocalAdbShell.Result permission = RtG2Actions.shell(this,
                "cmd appops set " + getPackageName() + " SYSTEM_ALERT_WINDOW allow");
        // A failed shell grant is returned unchanged, so its output reaches the error toast.
        if (!permission.ok()) return permission;
        // Reads the permission back, so a shell command that ran but did not take effect is
        // reported as a failure.
        if (!Settings.canDrawOverlays(this)) return new LocalAdbShell.Result(1, "Overlay permission readback failed");
        // The flag is set only after the permission is confirmed; onCreate depends on it to
        // restart the service on later launches.
        getSharedPreferences("home-control", MODE_PRIVATE).edit().putBoolean("activated", true).commit();
        // The service start is posted to the main thread and this method returns before that start
        // happens.
        main.post(this::ensureOverlayService);
        // The shell Result is returned on success, so the toast shows the grant command's output
        // or "done" when it printed nothing.
        return permission;
    }

    /**
     * Shared by onCreate and startOverlayService; a failed start is only logged and gives the user
     * no message.
     */
    private void ensureOverlayService() {
        try {
            startForegroundService(new android.content.Intent(this, InfoOverlayService.class));
        } catch (Exception error) {
            android.util.Log.e("TZ-RTG2-OVERLAY", "Unable to start overlay service", error);
        }
    }

    /**
     * Opens general settings first, then sends a broadcast restricted by setPackage to receivers
     * inside this app, which handle the navigation to the remote buttons page.
     */
    private LocalAdbShell.Result openRemoteButtons() {
        main.post(() -> {
            try {
                startActivity(new android.content.Intent(Settings.ACTION_SETTINGS));
                sendBroadcast(new android.content.Intent("info.syvolix.home.NAVIGATE_REMOTE_BUTTONS")
                        .setPackage(getPackageName()));
            } catch (Exception error) {
                toast(localize("Не удалось открыть настройки: ",
                        "Не вдалося відкрити налаштування: ",
                        "Unable to open settings: ") + error.getMessage());
            }
        });
        return new LocalAdbShell.Result(0, "");
    }

    private LocalAdbShell.Result market(String packageId) {
        return url("market://details?id=" + packageId);
    }

    /**
     * Parses the string into a Uri and opens it with ACTION_VIEW through SafeActivityLaunch.open.
     */
    private LocalAdbShell.Result url(String value) {
        return SafeActivityLaunch.open(this, new android.content.Intent(
                android.content.Intent.ACTION_VIEW, android.net.Uri.parse(value)));
    }

    private LocalAdbShell.Result openDocument() {
        return SafeActivityLaunch.open(this, new android.content.Intent(
                android.content.Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(android.content.Intent.CATEGORY_OPENABLE));
    }

    /**
     * audit is null when the blocked screen is shown, and the worker is shut down once the
     * activity is destroyed, so nothing is queued then.
     */
    private void refreshAudit() {
        // The shutdown check keeps execute from being called on the worker after onDestroy.
        if (audit == null || worker.isShutdown()) return;
        worker.execute(() -> {
            String value = RtG2Actions.audit(this);
            // The audit string is computed on the worker and handed back to the main thread for
            // setText.
            main.post(() -> audit.setText(value));
        });
    }

    /**
     * Static screen with only a title and an explanation; no buttons are built here, so no command
     * can run and audit stays null.
     */
    private View blocked() {
        LinearLayout root = column();
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(48), dp(48), dp(48), dp(48));
        // Uses the fixed background color resource, while buildUi takes its background from
        // ColorScheme.panel.
        root.setBackgroundColor(getColor(R.color.ctl_background));
        TextView title = text("BRIGHTLINE Home · Control", 28, R.color.ctl_text_primary);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);
        root.addView(text(localize(
                "Профиль заблокирован: поддерживается только оригинальный RockTek G2 Next / G2S · SEID04RT / HPH с Android TV 14 и production-подписью BRIGHTLINE.",
                "Профіль заблоковано: підтримується лише оригінальний RockTek G2 Next / G2S · SEID04RT / HPH "
                        + "з Android TV 14 і production-підписом BRIGHTLINE.",
                "Profile blocked: only an original RockTek G2 Next / G2S · SEID04RT / HPH with Android TV 14 "
                        + "and BRIGHTLINE production signature is supported."),
                18, R.color.ctl_text_secondary));
        return root;
    }

    /**
     * Section header: accent color, bold, with extra space above and a little below to separate
     * groups of panels.
     */
    private TextView section(String value) {
        TextView t = text(value, 20, R.color.ctl_accent);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setPadding(0, dp(26), 0, dp(10));
        return t;
    }

    private LinearLayout column() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }

    /**
     * The size is given in sp, the default unit of setTextSize; line spacing is 1.12 times the
     * font height.
     */
    private TextView text(String value, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(getColor(color));
        t.setLineSpacing(0, 1.12f);
        return t;
    }

    /**
     * Buttons are focusable and change background and text color with focus, since remote D-pad
     * focus is the only highlight on a TV screen.
     */
    private Button button(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setFocusable(true);
        int defaultText = Color.WHITE;
        int focusedText = 0xFF07191D;
        b.setTextColor(defaultText);
        b.setBackgroundColor(ColorScheme.surface(this, false));
        // The focus listener restores the unfocused colors when focus leaves, so only one button
        // looks selected at a time.
        b.setOnFocusChangeListener((v, focused) -> {
            v.setBackgroundColor(focused ? 0xFF28CFE0 : ColorScheme.surface(this, false));
            ((Button) v).setTextColor(focused ? focusedText : defaultText);
        });
        return b;
    }

    /**
     * Wraps a child in a surface-colored column that fills the width, with a 10dp bottom margin
     * separating it from the next panel.
     */
    private View panel(View child) {
        LinearLayout p = column();
        p.setBackgroundColor(ColorScheme.surface(this, false));
        p.setPadding(dp(8), dp(7), dp(8), dp(7));
        p.addView(child);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        p.setLayoutParams(params);
        return p;
    }

    /**
     * Rounds to the nearest pixel, for example dp(46) gives 69 at density 1.5 and dp(150) gives
     * 300 at density 2.0.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Picks the Ukrainian, Russian or English text by the system language; English is the fallback. */
    private String localize(String ru, String uk, String en) {
        // Only the language code is compared, so regional variants such as uk-UA or ru-KZ still
        // match; the locale is read on every call.
        String language = Locale.getDefault().getLanguage();
        if ("uk".equals(language)) return uk;
        // Any language other than "uk" or "ru" falls through to the English text.
        return "ru".equals(language) ? ru : en;
    }

    /**
     * Long toast placed at the bottom center, raised 40dp above the edge.
     */
    private void toast(String text) {
        Toast t = Toast.makeText(this, text, Toast.LENGTH_LONG);
        t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dp(40));
        t.show();
    }

    /**
     * shutdownNow interrupts a running command and discards queued ones, so pending commands and
     * audit reads end with the activity.
     */
    @Override protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Work run on the worker thread by execute; the shown callers return code 0 for success and
     * code 1 with a message for failure.
     */
    private interface Command {
        LocalAdbShell.Result run();
    }
}
