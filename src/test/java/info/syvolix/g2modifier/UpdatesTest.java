/*
 * Robolectric tests for the update flow: the control screen opening the update screen, which
 * checks a Home channel and a companion channel; refusing a downloaded APK; handing an APK to the
 * package installer; recording and restoring permission grants around a Home update; the idle-only
 * automatic offer; and the pure signature, overlay and accessibility helpers. Every test runs
 * after Stage.g2. Network tests seed a StandInHttps server through companions. Because results
 * arrive from background work, until and checked pump the main looper before anything is asserted
 * on screen.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stubs.device.AdbDevice;
import stubs.net.StandInHttps;
import stubs.updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdatesTest.PlainButtons.class)
public class UpdatesTest {
    /**
     * Package whose overlay op and version the Home-recovery test sets and reads back.
     */
    private static final String VISION = "info.syvolix.g2svision";
    /**
     * Op name passed to device.appop for both packages.
     */
    private static final String OVERLAY = "SYSTEM_ALERT_WINDOW";

    /** The menus' button look is not what these tests check: buttons stay plain here. */
    @Implements(MenuDialog.class)
    public static class PlainButtons {
        /**
         * The empty body means focus changes never alter a button's appearance in these tests.
         */
        @Implementation public static void paint(View view, boolean focused) {}
    }

    /**
     * Runs before every test, so each one starts from the same Stage setup.
     */
    @Before public void g2() {
        Stage.g2();
    }

    /**
     * Seeds three companion releases and returns the server, so callers can chain a Home release
     * or flags such as badSignatures. The stesh APK is three bytes and has notes in Russian,
     * Ukrainian and English, which lets tests tell which language is shown.
     */
    private static UpdateServer companions(StandInHttps web) {
        return new UpdateServer(web)
                .release("modifier", 40, "4.0", new byte[] {1}, "м", "м", "m")
                .release("stesh", 5, "5.0", new byte[] {1, 2, 3}, "Поиск быстрее", "Пошук швидший", "Faster search")
                .release("vision", 7, "7.0", new byte[] {4}, "в", "в", "v");
    }

    /** Runs the main looper until the condition holds (background work on a busy machine), at most 20 s. */
    private static void until(java.util.function.BooleanSupplier condition) {
        // The condition is tested before each 50 ms settle, so a condition that already holds
        // costs nothing. After 20 s the loop just returns, and the caller's next assertion reports
        // the failure.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            Stage.settle(50);
    }

    /** Presses the retry label, if asked, and waits until both channels have answered. */
    private static void checked(Activity updates, String retry) {
        // The label is disabled while a check is running, so it is pressed only when idle; the
        // screen's own first check is never doubled.
        if (Screen.find(updates, retry).isEnabled()) Screen.press(updates, retry);
        until(() -> Screen.find(updates, retry).isEnabled());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a package with the given version code, so update comparisons treat it as installed
     * at that version.
     */
    private static void installed(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * Walks one screen through four server states: bad signatures fail both channels; a wrong
     * companion profile fails only that channel; correct profiles list offers; and a closed server
     * gives a per-channel connection error.
     */
    @Test public void controlOpensTheUpdateScreenWhichChecksBothChannels() throws Exception {
        // commit writes synchronously, so MainActivity reads Ukrainian on creation and its labels
        // match the pressed strings.
        app().getSharedPreferences("home-language", Context.MODE_PRIVATE).edit().putString("language", "uk").commit();
        try (StandInHttps web = StandInHttps.start()) {
            UpdateServer server = companions(web).badSignatures(true)
                    .release("home", 2, "2.0.0-ugoos14", new byte[] {9}, "р", "Новий Home", "New Home");
            Activity control = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screen.press(control, "ПЕРЕВІРИТИ ОНОВЛЕННЯ");
            Stage.settle(500);
            Intent opened = shadowOf(control).getNextStartedActivity();
            assertEquals(UpdateActivity.class.getName(), opened.getComponent().getClassName());
            // Building from the captured intent gives UpdateActivity whatever the control screen
            // put in it.
            Activity updates = Robolectric.buildActivity(UpdateActivity.class, opened).setup().get();
            checked(updates, "ПЕРЕВІРИТИ ЩЕ РАЗ");
            String screen = Screen.text(updates);
            assertTrue(screen, screen.contains("ORBITEL Home: не вдалося перевірити — Home manifest signature is invalid"));
            assertTrue(screen, screen.contains("STESH / AI VISION: не вдалося перевірити — Update manifest signature is invalid"));

            // Only the second profile changes between this step and the next, so the companion
            // failure and later success come from it alone.
            server.badSignatures(false).profiles("SYVOLIX-HOME-UGOOS14", "G2-OTHER");
            checked(updates, "ПЕРЕВІРИТИ ЩЕ РАЗ");
            screen = Screen.text(updates);
            assertTrue(screen, screen.contains("1.0 → 2.0.0-ugoos14"));
            assertTrue(screen, screen.contains("STESH / AI VISION: не вдалося перевірити — Wrong device profile"));

            server.profiles("SYVOLIX-HOME-UGOOS14", "G2-NEXT-S");
            checked(updates, "ПЕРЕВІРИТИ ЩЕ РАЗ");
            screen = Screen.text(updates);
            // stesh is never installed in this test, so its row shows the not-installed state
            // going to 5.0.
            assertTrue(screen, screen.contains("Не встановлено → 5.0") && screen.contains("G2 AI VISION"));
            // Release notes stay hidden until "Що нового" is pressed, which then shows Home's
            // Ukrainian note.
            assertFalse(screen, screen.contains("Пошук швидший"));
            Screen.press(updates, "Що нового");
            assertTrue(Screen.text(updates).contains("Новий Home"));
            // Closing the server mid-test checks that a refused connection is reported per channel
            // rather than ending the check.
            web.close();
            checked(updates, "ПЕРЕВІРИТИ ЩЕ РАЗ");
            assertTrue(Screen.text(updates), Screen.text(updates).contains("ORBITEL Home: не вдалося перевірити — Connection refused"));
        }
    }

    /**
     * The stesh APK is only three bytes and cannot match its manifest, so installing it must be
     * blocked and the download removed.
     */
    @Test public void aDownloadedApkIsCheckedAndARefusedOneDeleted() throws Exception {
        try (StandInHttps web = StandInHttps.start()) {
            companions(web).release("home", 1, "1.0.0-ugoos14", new byte[] {9}, "р", "у", "e");
            Activity updates = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            until(() -> Screen.find(updates, "CHECK AGAIN").isEnabled());
            // The first "Update" button is stesh's, as the request for stesh-5.apk below confirms.
            Screen.press(updates, "Update");
            Screen.press(updates, "INSTALL");
            until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Update blocked: Downloaded APK package does not match manifest", ShadowToast.getTextOfLatestToast());
            assertTrue(web.requests.contains("updates.example GET /g2-modifier/downloads/stesh-5.apk"));
            // The downloads directory exists but is empty, which shows the refused file was
            // deleted.
            assertEquals(0, app().getExternalFilesDir("updates").list().length);
        }
    }

    /**
     * Without install permission, install returns FAILURE, asks for deletion of the temp file and
     * opens the unknown-sources settings. Once permission is granted, the APK goes into a
     * PackageInstaller session named by the release's package.
     */
    @Test public void theInstallerAsksForUnknownSourcesThenHandsTheApkToPackageInstaller() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File apk = File.createTempFile("stesh", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        UpdateManifest.AppRelease release = release("stesh", "ua.tvsearch.app", 5);
        VerifiedApkInstaller.Outcome refused = VerifiedApkInstaller.install(activity, apk, release, true);
        assertEquals(VerifiedApkInstaller.Outcome.FAILURE, refused);
        assertTrue(VerifiedApkInstaller.shouldDeleteTemp(refused));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        VerifiedApkInstaller.Outcome started = VerifiedApkInstaller.install(activity, apk, release, true);
        assertFalse(VerifiedApkInstaller.shouldDeleteTemp(started));
        // shouldDeleteTemp is false here, so the file disappearing shows the installer removed it
        // after copying it into the session.
        until(() -> !apk.exists());
        assertEquals("ua.tvsearch.app", app().getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
        assertFalse(apk.exists());
    }

    /**
     * Installing a Home release records which grants were on. restoreIfNeeded does nothing until
     * Home reports the new version code. It then re-applies the grants and clears the record, so a
     * later reset is left alone.
     */
    @Test public void homeUpdateRecordsGrantsAndHomeResumeRestoresThemOnce() throws Exception {
        String home = UpdateRecoveryPolicy.HOME;
        try (AdbDevice device = Stage.device()) {
            device.appop(VISION, OVERLAY, "allow").setting("secure", "enabled_accessibility_services", "a.b/.C:" + home);
            installed(VISION, 3);
            // With overlays allowed for this app, the record's overlayHome flag comes out true.
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
            app().getSharedPreferences("home-control", Context.MODE_PRIVATE).edit().putBoolean("activated", true).commit();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The file is empty; the test checks only that the installer removes it.
            File apk = File.createTempFile("home", ".apk");
            VerifiedApkInstaller.install(activity, apk, release("home", "info.syvolix.home", 2), true);
            until(() -> !apk.exists());
            SharedPreferences record = app().getSharedPreferences("home-update-recovery", Context.MODE_PRIVATE);
            assertTrue(record.getBoolean("overlayHome", false) && record.getBoolean("overlayVision", false));
            assertEquals(home, record.getString("enabled", ""));

            // The update resets both overlay grants and drops Home's key service.
            device.appop(VISION, OVERLAY, "default").setting("secure", "enabled_accessibility_services", "a.b/.C");
            // Home still reports its old version, so this call must leave the reset overlay at
            // default.
            HomeUpdateRecovery.restoreIfNeeded(activity);
            assertEquals("default", device.appop(VISION, OVERLAY));
            // Raising Home to version 2, the release's code, is what makes the next call restore.
            shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("info.syvolix.home").setLongVersionCode(2);
            HomeUpdateRecovery.restoreIfNeeded(activity);
            until(() -> record.getAll().isEmpty());
            assertEquals("a.b/.C:" + home, device.setting("secure", "enabled_accessibility_services"));
            assertEquals("allow", device.appop(VISION, OVERLAY));
            assertEquals("allow", device.appop("info.syvolix.home", OVERLAY));
            assertTrue(record.getAll().isEmpty());
            // The record is now empty, so this reset must stay as it is after another call.
            device.appop(VISION, OVERLAY, "default");
            HomeUpdateRecovery.restoreIfNeeded(activity);
            assertEquals("default", device.appop(VISION, OVERLAY));
        }
    }

    /**
     * The offer must not run, not even reach the network, while the idle supplier is false. Once
     * idle, it shows STESH 5.0, because stesh is installed at 3. After a dismissal, it returns six
     * hours later.
     */
    @Test public void homeOffersANewerReleaseOnlyWhileIdle() throws Exception {
        // ua.tvsearch.app is stesh's package, as the installer test shows, and version 3 is older
        // than the served 5.
        installed("ua.tvsearch.app", 3);
        AtomicBoolean idle = new AtomicBoolean();
        try (StandInHttps web = StandInHttps.start()) {
            companions(web);
            Activity home = Robolectric.buildActivity(Activity.class).setup().get();
            AutoUpdateCheck check = new AutoUpdateCheck(home, idle::get);
            check.resume();
            // idleFor advances the main looper's clock, so any check scheduled within that minute
            // runs now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertNull(ShadowDialog.getLatestDialog());
            assertTrue(web.requests.isEmpty());

            idle.set(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            until(() -> ShadowDialog.getLatestDialog() != null);
            assertTrue(Screen.text(home), Screen.text(home).contains("STESH 5.0"));
            check.dismissOffer();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
            until(() -> ShadowDialog.getLatestDialog().isShowing());
            Screen.press(home, "OPEN UPDATES");
            Stage.settle(100);
            assertEquals(UpdateActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            check.close();
        }
    }

    /**
     * A P-256 ECDSA signature over the manifest verifies with its own key. Verification throws for
     * changed bytes, a malformed signature, the project's bundled key and an RSA key.
     */
    @Test public void signatureRecoveryAndTempRules() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair key = generator.generateKeyPair();
        byte[] manifest = "{\"schema\":2}".getBytes();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(manifest);
        byte[] signature = signer.sign();
        // Passing means returning without an exception; nothing is returned to compare.
        ManifestSignature.verify(key.getPublic().getEncoded(), manifest, signature);
        assertThrows(GeneralSecurityException.class, () ->
                ManifestSignature.verify(key.getPublic().getEncoded(), "{\"schema\":3}".getBytes(), signature));
        assertThrows(GeneralSecurityException.class, () ->
                ManifestSignature.verify(key.getPublic().getEncoded(), manifest, new byte[] {1, 2}));
        byte[] projectKey = app().getResources().openRawResource(R.raw.ctl_home_update_public_key).readAllBytes();
        assertThrows(GeneralSecurityException.class, () -> ManifestSignature.verify(projectKey, manifest, signature));
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        assertThrows(GeneralSecurityException.class, () ->
                ManifestSignature.verify(rsa.generateKeyPair().getPublic().getEncoded(), manifest, signature));

        // Both lines name the op. The Uid mode line comes first, and its deny is returned rather
        // than the later allow. A missing or unknown value yields an empty string.
        assertEquals("deny", OverlayRecoveryPolicy.mode("Uid mode: SYSTEM_ALERT_WINDOW: deny\nSYSTEM_ALERT_WINDOW: allow; time=+1d"));
        assertEquals("default", OverlayRecoveryPolicy.mode("SYSTEM_ALERT_WINDOW: default"));
        assertEquals("", OverlayRecoveryPolicy.mode("No operations."));
        assertEquals("", OverlayRecoveryPolicy.mode("SYSTEM_ALERT_WINDOW: bogus"));
        String services = "x/.Y:" + UpdateRecoveryPolicy.VISION;
        // Of these four cases, only the third argument true with the first two false gives true,
        // and then only while the last argument is also true.
        assertFalse(OverlayRecoveryPolicy.previouslyAllowed(true, true, false, services, true));
        assertFalse(OverlayRecoveryPolicy.previouslyAllowed(true, false, true, services, true));
        assertTrue(OverlayRecoveryPolicy.previouslyAllowed(false, false, true, services, true));
        assertFalse(OverlayRecoveryPolicy.previouslyAllowed(false, false, true, services, false));
        // Restoration needs a recorded grant and a current mode of default; ignore is left
        // untouched.
        assertTrue(OverlayRecoveryPolicy.shouldRestore(true, "SYSTEM_ALERT_WINDOW: default"));
        assertFalse(OverlayRecoveryPolicy.shouldRestore(true, "SYSTEM_ALERT_WINDOW: ignore"));
        assertFalse(OverlayRecoveryPolicy.shouldRestore(false, "SYSTEM_ALERT_WINDOW: default"));

        String home = UpdateRecoveryPolicy.HOME, vision = UpdateRecoveryPolicy.VISION;
        // Home's service from the previous list is appended to the current one, and Vision's is
        // dropped. Here that gives "info.syvolix.home/.X:" plus HOME.
        assertEquals("info.syvolix.home/.X:" + home, UpdateRecoveryPolicy.merge("info.syvolix.home/.X", home + ":" + vision, true));
        // The two-argument form also re-adds only Home's service; other/.Z from the previous list
        // is not carried over.
        assertEquals("info.syvolix.g2svision/.MoviePanelKeysService:" + home,
                UpdateRecoveryPolicy.merge("info.syvolix.g2svision/.MoviePanelKeysService", home + ":other/.Z"));
        assertEquals("", UpdateRecoveryPolicy.capture(home, false));

        // Only FAILURE asks the caller to delete the temp file; after STARTED the installer owns
        // it.
        assertTrue(VerifiedApkInstaller.shouldDeleteTemp(VerifiedApkInstaller.Outcome.FAILURE));
        assertFalse(VerifiedApkInstaller.shouldDeleteTemp(VerifiedApkInstaller.Outcome.STARTED));
    }

    /**
     * Builds a release whose version name derives from the code, for example 5 gives
     * "5.0.0-ugoos14", with English notes only.
     */
    private static UpdateManifest.AppRelease release(String id, String packageName, int versionCode) {
        return new UpdateManifest.AppRelease(id, packageName, versionCode, versionCode + ".0.0-ugoos14",
                "https://updates.example/x.apk", "00", "00", 3, Map.of("en", "x"));
    }
}
