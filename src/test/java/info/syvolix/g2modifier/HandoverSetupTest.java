/*
 * Drives HandoverProvider through its call() methods under Robolectric, checking the handover
 * nonce and its confirm window, the rollback snapshot, desktop setup and restore over a scripted
 * ADB device, screensaver setup, and the caller checks. Each test first picks a device identity
 * through Stage, then builds a fresh provider with provider(), which sets the calling uid to the
 * shell uid 2000 that the provider accepts. Desktop setup runs in the background, so the tests
 * poll desktop-status through settled() until it leaves "running". InfoOverlayService.alive and
 * LocalAdbKeyWatcher.connected are static flags shared by every test, and servicesDown resets them
 * after each one.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import info.syvolix.home.HandoverProvider;
import info.syvolix.testing.Stage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.device.AdbDevice;

@RunWith(RobolectricTestRunner.class)
public class HandoverSetupTest {
    /**
     * Package of the legacy listener; desktop setup is expected to hold its appops and its
     * accessibility entry, and restore to give them back.
     */
    private static final String LEGACY = "info.syvolix.steshmodifier";
    /**
     * Component string of the remote-keys accessibility service as it appears in
     * enabled_accessibility_services, where setup appends it after the legacy listener with a
     * colon.
     */
    private static final String KEYS = "info.syvolix.home/info.syvolix.g2modifier.RemoteKeysService";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Static flags outlive a test in the same JVM, so without this reset a test that sets them
     * would make the next test's desktop-status read "ready".
     */
    @After public void servicesDown() {
        InfoOverlayService.alive = false;
        LocalAdbKeyWatcher.connected = false;
    }

    @Test public void testBeginThenStatusConfirmedOnlyWithinWindow() {
        Stage.g2();
        HandoverProvider provider = provider();
        // 32 lowercase hex characters; the same nonce in uppercase is refused in
        // testProviderRefusesOtherCallersAndBadRequests.
        String nonce = "0123456789abcdef0123456789abcdef";
        assertEquals(nonce, provider.call("begin", nonce, null).getString("nonce"));
        Bundle status = provider.call("status", null, null);
        assertEquals(nonce, status.getString("nonce"));
        assertFalse(status.getBoolean("confirmed"));
        // What Home's dialog writes when the user confirms.
        SharedPreferences handover = app.getSharedPreferences("handover", 0);
        // commit() writes synchronously, so the next status call already sees the flag.
        handover.edit().putBoolean("confirmed", true).commit();
        assertTrue(provider.call("status", null, null).getBoolean("confirmed"));
        // An expiry one millisecond in the past ends the window, so the same stored confirmed flag
        // no longer counts.
        handover.edit().putLong("expires", System.currentTimeMillis() - 1).commit();
        assertFalse(provider.call("status", null, null).getBoolean("confirmed"));
    }

    @Test public void testRollbackSnapshotIsStoredAndRead() {
        Stage.g2();
        HandoverProvider provider = provider();
        Bundle snapshot = new Bundle();
        snapshot.putString("home", "com.google.android.tvlauncher/.MainActivity");
        snapshot.putInt("state", 1);
        // Stored as a long but read back with getInt, so the assertion only passes if the provider
        // hands recovery back as an int.
        snapshot.putLong("recovery", -1L);
        provider.call("prepare-rollback", null, snapshot);
        Bundle read = provider.call("read-rollback", null, null);
        assertEquals("com.google.android.tvlauncher/.MainActivity", read.getString("home"));
        assertEquals(1, read.getInt("state"));
        assertEquals(-1, read.getInt("recovery"));
    }

    @Test public void testDesktopSetupReportsErrorThenActivatesX11() throws Exception {
        HandoverProvider provider = x11();
        try (AdbDevice device = legacyX11(Stage.device())) {
            // DENY makes the device refuse the ADB authorization prompt, so the first run must
            // settle in "error" with the authorize hint in its detail.
            device.prompt(AdbDevice.Prompt.DENY);
            provider.call("desktop-setup", null, null);
            Bundle refused = settled(provider);
            assertEquals("error", refused.getString("state"));
            assertTrue(refused.getString("detail"), refused.getString("detail").contains("Authorize local ADB"));

            device.prompt(AdbDevice.Prompt.ACCEPT);
            // The call returns "running" at once; settled() then waits for the background work to
            // finish.
            assertEquals("running", provider.call("desktop-setup", null, null).getString("state"));
            // "starting" rather than "ready", because ready also needs the overlay service alive
            // and the key watcher connected, which are set by hand below.
            assertEquals("starting", settled(provider).getString("state"));
            // As the running overlay service and key watcher set them.
            InfoOverlayService.alive = true;
            LocalAdbKeyWatcher.connected = true;
            Bundle status = provider.call("desktop-status", null, null);
            assertEquals("ready", status.getString("state"));
            assertTrue(status.getBoolean("service") && status.getBoolean("watcher")
                    && status.getBoolean("overlay") && status.getBoolean("activated"));
            assertEquals(InfoOverlayService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
            // The legacy package loses WAKE_LOCK and overlay rights while Home may run in the
            // background; restore reverses each of these.
            assertEquals("ignore", device.appop(LEGACY, "WAKE_LOCK"));
            assertEquals("ignore", device.appop(LEGACY, "SYSTEM_ALERT_WINDOW"));
            assertEquals("allow", device.appop("info.syvolix.home", "RUN_ANY_IN_BACKGROUND"));
            assertEquals(LEGACY + "/.Listener:" + KEYS, device.setting("secure", "enabled_accessibility_services"));
            // The legacy listener is held through appops and settings alone, so the command log
            // must not contain a force-stop.
            assertFalse(device.commands().toString(), device.commands().toString().contains("force-stop"));
        }
    }

    @Test public void testRestoreRemotesGivesRemotesBackAndVoidsRunningActivation() throws Exception {
        Stage.g2();
        HandoverProvider provider = provider();
        // asked fires when setup reaches the device's id command; answer keeps that command
        // blocked until restore has been called, so the restore lands while setup is mid-run.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        try (AdbDevice device = Stage.device()) {
            // What a G2 activation leaves when it stopped and held the legacy listener.
            app.getSharedPreferences("home-control", 0).edit().putBoolean("legacy-held-info.syvolix.g2modifier", true).commit();
            // Restore must turn this "ignore" back into "allow" because the held flag above is
            // set.
            device.appop("info.syvolix.g2modifier", "RUN_ANY_IN_BACKGROUND", "ignore");
            provider.call("restore-remotes", null, null);
            assertEquals("allow", device.appop("info.syvolix.g2modifier", "RUN_ANY_IN_BACKGROUND"));

            // Blocks for up to 10 s and returns null, holding the setup thread inside its ADB
            // step.
            device.handle("id", (argv, out) -> {
                asked.countDown();
                try { answer.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                return null;
            });
            // The same permissions x11() grants, so this run is not stopped before it reaches the
            // id command.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
            ShadowSettings.setCanDrawOverlays(true);
            assertEquals("running", provider.call("desktop-setup", null, null).getString("state"));
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            provider.call("restore-remotes", null, null);
            answer.countDown();
            // Lets the released setup run finish; it began before the restore, so it must end
            // without activating or starting the service.
            Stage.settle(1500);
            Bundle voided = provider.call("desktop-status", null, null);
            assertEquals("idle", voided.getString("state"));
            assertFalse(voided.getBoolean("activated"));
            assertNull(shadowOf(app).getNextStartedService());

            // The second half reuses the same device with the X11 identity and the legacy listener
            // installed.
            HandoverProvider x11 = x11();
            legacyX11(device);
            x11.call("desktop-setup", null, null);
            assertEquals("starting", settled(x11).getString("state"));
            // With its keys forgotten and the prompt denied the device refuses ADB, so restore
            // throws and the status turns to "error" until ADB is accepted again.
            device.forgetKeys().prompt(AdbDevice.Prompt.DENY);
            assertThrows(IllegalStateException.class, () -> x11.call("restore-remotes", null, null));
            assertEquals("error", x11.call("desktop-status", null, null).getString("state"));
            device.prompt(AdbDevice.Prompt.ACCEPT);
            x11.call("restore-remotes", null, null);
            Bundle status = x11.call("desktop-status", null, null);
            assertEquals("idle", status.getString("state"));
            assertFalse(status.getBoolean("activated"));
            assertEquals(InfoOverlayService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // Each value is the opposite of the setup assertions: WAKE_LOCK returns to the "allow"
            // legacyX11 set, the two others fall back to "default", and only the legacy listener
            // stays enabled.
            assertEquals("allow", device.appop(LEGACY, "WAKE_LOCK"));
            assertEquals("default", device.appop(LEGACY, "SYSTEM_ALERT_WINDOW"));
            assertEquals("default", device.appop("info.syvolix.home", "RUN_ANY_IN_BACKGROUND"));
            assertEquals(LEGACY + "/.Listener", device.setting("secure", "enabled_accessibility_services"));
        }
    }

    @Test public void testScreensaverSetupEnablesThenArchiveKeepsChoice() {
        Stage.g2();
        HandoverProvider provider = provider();
        ContentResolver settings = app.getContentResolver();
        // A screensaver choice already in place, which setup is expected to replace.
        Settings.Secure.putString(settings, "screensaver_default_component", "com.android.deskclock/com.android.deskclock.Screensaver");
        Settings.Secure.putString(settings, "screensaver_enabled", "1");
        Settings.Secure.putString(settings, "screensaver_activate_on_sleep", "1");
        assertEquals("enabled", provider.call("tox-screensaver-setup", null, null).getString("dream"));
        assertEquals(DreamControl.COMPONENT, Settings.Secure.getString(settings, "screensaver_components"));
        // 300000 ms, a five-minute screen-off timeout written by setup.
        assertEquals("300000", Settings.System.getString(settings, "screen_off_timeout"));
        // Archiving records the choice "home" in home-saver, and a later setup reports "preserved"
        // instead of enabling again.
        assertEquals("saved", provider.call("tox-screensaver-archive", null, null).getString("dream"));
        assertEquals("home", app.getSharedPreferences("home-saver", 0).getString("tox-dream-choice", ""));
        assertEquals("preserved", provider.call("tox-screensaver-setup", null, null).getString("dream"));
    }

    /**
     * Trace: begin() hands out a token, restore runs its action and voids every earlier token, so
     * run with that token returns false and skips its action, while a token from a later begin()
     * runs; ran ends as [restore, after].
     */
    @Test public void testGateVoidsRunsBegunBeforeARestore() throws Exception {
        RemoteSetupGate gate = new RemoteSetupGate();
        List<String> ran = new ArrayList<>();
        int before = gate.begin();
        gate.restore(() -> ran.add("restore"));
        assertFalse(gate.run(before, () -> ran.add("before")));
        assertTrue(gate.run(gate.begin(), () -> ran.add("after")));
        assertEquals(List.of("restore", "after"), ran);
    }

    @Test public void testProviderRefusesOtherCallersAndBadRequests() {
        Stage.g2();
        HandoverProvider provider = provider();
        // Uid 1000 is refused and 2000 accepted, the same uid provider() sets.
        ShadowBinder.setCallingUid(1000);
        assertThrows(SecurityException.class, () -> provider.call("status", null, null));
        ShadowBinder.setCallingUid(2000);
        assertThrows(IllegalArgumentException.class,
                () -> provider.call("begin", "0123456789ABCDEF0123456789ABCDEF", null));
        assertThrows(IllegalArgumentException.class, () -> provider.call("handover", null, null));
        Bundle foreign = new Bundle();
        // A launcher outside the allowed set is refused, as is a missing snapshot; reading with
        // nothing stored gives state -2.
        foreign.putString("home", "com.example.launcher/.Home");
        foreign.putInt("state", 1);
        foreign.putInt("recovery", -1);
        assertThrows(IllegalArgumentException.class, () -> provider.call("prepare-rollback", null, foreign));
        assertThrows(IllegalArgumentException.class, () -> provider.call("prepare-rollback", null, null));
        assertEquals(-2, provider.call("read-rollback", null, null).getInt("state"));
        // With an identity no profile matches, even uid 2000 is refused.
        Stage.identity("Other", "Box", "box", "box");
        assertThrows(SecurityException.class, () -> provider.call("status", null, null));
    }

    private static HandoverProvider provider() {
        // The uid is set before setupContentProvider, so calls made during and after setup come
        // from the accepted caller.
        ShadowBinder.setCallingUid(2000);
        return Robolectric.setupContentProvider(HandoverProvider.class);
    }

    /** The X11 profile with the permissions activation needs. */
    private HandoverProvider x11() {
        Stage.identity("NEXON", "X11", "x11", "x11");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        ShadowSettings.setCanDrawOverlays(true);
        return provider();
    }

    /** The stand-in with the legacy listener installed and on, holding its own modes. */
    private static AdbDevice legacyX11(AdbDevice device) {
        // Returns the device it was given, so it chains inside try-with-resources and on an open
        // device alike.
        return device.packages(LEGACY).appop(LEGACY, "WAKE_LOCK", "allow")
                .setting("secure", "enabled_accessibility_services", LEGACY + "/.Listener");
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 s, and returns the last status even if it is still
     * "running", so a stuck run fails on the caller's state assertion.
     */
    private static Bundle settled(HandoverProvider provider) throws InterruptedException {
        Bundle status = provider.call("desktop-status", null, null);
        for (int i = 0; i < 300 && "running".equals(status.getString("state")); i++) {
            Thread.sleep(50);
            status = provider.call("desktop-status", null, null);
        }
        return status;
    }
}
