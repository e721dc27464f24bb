/*
 * Blocks an app update unless the device matches what the release expects. Releases for packages
 * other than info.syvolix.home pass without checks. For that package, the firmware profile and
 * build fingerprint must match, the SDK level must be Android 14, and the version name must have
 * the edition format. A root shell probe then reads the installed module's versionCode, which must
 * fall inside the release's module range. Any failure throws, and the compatibility message
 * follows the first locale's language.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UgoosUpdateEnvironment {
    static void verify(Context context, UpdateManifest.AppRelease app)
            throws Exception {
        if (!"info.syvolix.home".equals(app.packageName)) {
            return;
        }
        if (!UgoosUpdatePolicy.firmware(RemotePanelActions.profile(), Build.FINGERPRINT)
                || Build.VERSION.SDK_INT != Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || !UgoosUpdatePolicy.isEdition(app.versionName)) {
            throw new SecurityException("Wrong Ugoos update edition or Android version");
        }
        // The shell chain stops at the first failed test. The versionCode line prints only when
        // module.prop exists with the expected id, no disable, remove or pending-update marker is
        // present, and the permissions file exists.
        LocalAdbShell.Result result = LocalAdbShell.run(context, "su -c " + quote(
                "m=/data/adb/modules/syvolix_ugoos14_home; test -f $m/module.prop && "
                        + "test ! -e $m/disable && test ! -e $m/remove && "
                        + "test ! -e /data/adb/modules_update/syvolix_ugoos14_home && "
                        + "grep -qx id=syvolix_ugoos14_home $m/module.prop && "
                        + "test -f /system/etc/permissions/syvolix_ugoos14_tv.xml && "
                        + "sed -n 's/^versionCode=/TZ_MODULE_VERSION=/p' $m/module.prop"));
        // This stays 0 when no line matches, so compatible fails because it needs installed >=
        // minimum > 0.
        int moduleVersion = 0;
        // The multiline anchors and optional \r accept CRLF output, so "TZ_MODULE_VERSION=7\r"
        // yields 7.
        Matcher matcher = Pattern.compile("(?m)^TZ_MODULE_VERSION=([0-9]+)\\r?$")
                .matcher(result.output);
        if (matcher.find()) {
            moduleVersion = Integer.parseInt(matcher.group(1));
        }
        // The signed and testOption arguments are fixed here, so only the range decides the
        // result.
        if (!result.ok() || !UgoosUpdatePolicy.compatible(moduleVersion,
                app.moduleMinVersion, app.moduleMaxVersion, true, false)) {
            String language = context.getResources().getConfiguration()
                    .getLocales().get(0).getLanguage();
            throw new IllegalStateException(
                    "ru".equals(language)
                            ? "Не удалось подтвердить совместимость модуля. Завершите перезагрузку и проверьте локальное управление. Если ошибка повторяется, обновите через установщик Windows."
                            : "uk".equals(language)
                            ? "Не вдалося підтвердити сумісність модуля. Завершіть перезавантаження та перевірте локальне керування. Якщо помилка повторюється, оновіть через інсталятор Windows."
                            : "Module compatibility could not be confirmed. Complete any pending reboot and check local control. If this persists, update using Windows Setup.");
        }
    }

    /**
     * Single-quotes the text and turns each embedded quote into '\'' so the shell sees one
     * argument, e.g. it's becomes 'it'\''s'.
     */
    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

}
