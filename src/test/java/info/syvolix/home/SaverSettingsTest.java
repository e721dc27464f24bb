/*
 * Exercises the screensaver settings screen and the rules behind it: saving the choices, switching
 * the system screensaver to SYVOLIX and back, downloading and removing the gallery, and
 * normalising raw input values. Each test starts from Stage.g2, builds SaverSettingsActivity where
 * needed and waits for status texts, because saving and system changes run asynchronously. The
 * system screensaver state lives in the Secure and System settings that backdrop() prepares and
 * the screen rewrites. Gallery tests serve files through GalleryHost on a local HTTPS server, and
 * SaverGallery is also called directly to check its failure handling.
 */
package info.syvolix.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;

import info.syvolix.g2modifier.DreamControl;
import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.net.StandInHttps;
import stubs.saver.GalleryHost;

@RunWith(RobolectricTestRunner.class)
public class SaverSettingsTest {
    /**
     * The component that backdrop() installs as the current system screensaver, and that Restore
     * must put back.
     */
    private static final String BACKDROP = "com.google.android.apps.tv.dreamx/com.google.android.apps.tv.dreamx.service.Backdrop";
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver settings = app.getContentResolver();

    @Before public void stage() { Stage.g2(); }

    private SharedPreferences prefs() { return app.getSharedPreferences("home-saver", Context.MODE_PRIVATE); }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Polls up to 100 times at 100 ms and then asserts, so a text that never appears fails with
     * the whole screen as the message.
     */
    private static void waitFor(Activity activity, String text) {
        for (int i = 0; i < 100 && !Screen.text(activity).contains(text); i++) Stage.settle(100);
        assertTrue(Screen.text(activity), Screen.text(activity).contains(text));
    }

    /**
     * Makes the system screensaver look untouched and stock: both component keys name BACKDROP,
     * and it is enabled and starts on sleep.
     */
    private void backdrop() {
        for (String name : new String[]{"screensaver_components", "screensaver_default_component"}) Settings.Secure.putString(settings, name, BACKDROP);
        Settings.Secure.putString(settings, "screensaver_enabled", "1");
        Settings.Secure.putString(settings, "screensaver_activate_on_sleep", "1");
    }

    @Test public void settingsAreSavedAndShown() {
        Activity screen = Robolectric.buildActivity(SaverSettingsActivity.class).setup().get();
        Screen.press(screen, "Theme: Clock");
        Screen.press(screen, "Crypto");
        // Button labels show the current value, so pressing "Start after: 5 min" opens the choices
        // and "10 min" picks one.
        Screen.press(screen, "Start after: 5 min");
        Screen.press(screen, "10 min");
        waitFor(screen, "Idle time saved");
        Screen.press(screen, "Change scene: 60 s");
        Screen.press(screen, "120 s");
        // Pixel shift toggles on a single press, from on to off.
        Screen.press(screen, "Pixel shift: on");
        Screen.press(screen, "Weather style: material");
        Screen.press(screen, "Photorealistic");
        for (String shown : new String[]{"Theme: Crypto", "Start after: 10 min", "Change scene: 120 s", "Pixel shift: off", "Weather style: photo"})
            assertNotNull(shown, Screen.find(screen, shown));
        // The idle time is saved in seconds: 10 min is stored as 600.
        assertEquals(600, prefs().getInt("delay", 0));

        Screen.press(screen, "YouTube video link");
        Stage.settle(50);
        AlertDialog youtube = dialog();
        EditText editor = SaverRendererTest.find(youtube.getWindow().getDecorView(), EditText.class);
        // A plain http link is refused with an error, and the dialog stays open.
        editor.setText("http://www.youtube.com/watch?v=dQw4w9WgXcQ");
        youtube.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stage.settle(50);
        assertTrue(youtube.isShowing());
        assertEquals("Enter an HTTPS YouTube video link", String.valueOf(editor.getError()));
        // An https watch link is accepted, which closes the dialog and also switches the theme to
        // YouTube.
        editor.setText("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        youtube.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stage.settle(50);
        assertFalse(youtube.isShowing());
        assertNotNull(Screen.find(screen, "Theme: YouTube"));
    }

    @Test public void enableWritesTheSystemScreensaverAndRestorePutsTheOldOneBack() {
        backdrop();
        // The prior timeout of 600000 ms is set here so the Restore step can be checked against
        // it.
        Settings.System.putString(settings, "screen_off_timeout", "600000");
        Activity screen = Robolectric.buildActivity(SaverSettingsActivity.class).setup().get();
        waitFor(screen, "Active: system screensaver");
        Screen.press(screen, "Enable SYVOLIX screensaver");
        waitFor(screen, "Active: SYVOLIX");
        assertEquals(DreamControl.COMPONENT, Settings.Secure.getString(settings, "screensaver_components"));
        assertEquals(DreamControl.COMPONENT, Settings.Secure.getString(settings, "screensaver_default_component"));
        // Enabling sets the timeout from the default 5-minute delay: 300 s × 1000 = 300000 ms.
        assertEquals("300000", Settings.System.getString(settings, "screen_off_timeout"));
        Screen.press(screen, "Restore previous system screensaver");
        waitFor(screen, "Previous settings restored");
        waitFor(screen, "Active: system screensaver");
        assertEquals(BACKDROP, Settings.Secure.getString(settings, "screensaver_components"));
        // Restore puts back both the previous component and the previous 600000 ms timeout.
        assertEquals("600000", Settings.System.getString(settings, "screen_off_timeout"));
    }

    @Test public void galleryDownloadsWhatIsMissingAndRemovesOnlyDownloads() throws Exception {
        try (StandInHttps web = StandInHttps.start()) {
            // Serves one space scene of 700000 bytes and one cyberpunk scene of 400000 bytes; the
            // download asks for confirmation first.
            new GalleryHost(web).file("space/10.png", new byte[700_000]).file("cyberpunk/10.png", new byte[400_000]);
            Activity screen = Robolectric.buildActivity(SaverSettingsActivity.class).setup().get();
            Screen.press(screen, "Download the full 4K gallery");
            waitFor(screen, "Download 2 MB?");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(screen, "Gallery ready · available offline");
            // After the download, space has three scenes and nothing is missing.
            assertEquals(3, SaverGallery.available(app, "space").size());
            assertEquals(0, SaverGallery.missingBytes(app));
            Screen.press(screen, "Remove downloaded gallery");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(screen, "Downloaded images removed");
            List<SaverGallery.Scene> left = SaverGallery.available(app, "all");
            // Removing keeps the 11 bundled scenes and deletes only the downloaded files.
            assertEquals(11, left.size());
            for (SaverGallery.Scene scene : left) assertTrue(scene.file, scene.bundled);
        }
    }

    @Test public void galleryKeepsCompletedFilesAndRejectsBadPartialOrOversizedOnes() throws Exception {
        byte[] good = {1, 2, 3}, second = {4, 5, 6, 7};
        try (StandInHttps web = StandInHttps.start()) {
            GalleryHost host = new GalleryHost(web).file("space/a.png", good).file("space/b.png", second);
            File kept = new File(app.getFilesDir(), "screensaver/space/a.png"), bad = new File(kept.getParent(), "b.png");
            // Each body is wrong in a different way: a changed last byte, too short, or too long.
            // Each must throw IOException, keep the finished a.png, leave neither b.png nor
            // b.png.part behind, and still count b's 4 bytes as missing.
            for (byte[] served : new byte[][]{{4, 5, 6, 8}, {4, 5}, {4, 5, 6, 7, 8}}) {
                host.serve("space/b.png", served);
                assertThrows(IOException.class, () -> SaverGallery.download(app, (loaded, total) -> {}));
                assertTrue(kept.isFile());
                assertFalse(bad.exists() || new File(bad.getPath() + ".part").exists());
                assertEquals(second.length, SaverGallery.missingBytes(app));
            }
            host.serve("space/b.png", second);
            List<String> progress = new ArrayList<>();
            SaverGallery.download(app, (loaded, total) -> progress.add(loaded + "/" + total));
            // a.png is already present, so only one file is fetched; progress counts files and not
            // bytes, giving 0/1 then 1/1 rather than 0/4 then 4/4.
            assertEquals(Arrays.asList("0/1", "1/1"), progress);
            assertArrayEquals(second, java.nio.file.Files.readAllBytes(bad.toPath()));
            // A listed path that climbs out of the gallery folder makes even missingBytes throw.
            host.file("space/../../escape.png", good);
            assertThrows(IOException.class, () -> SaverGallery.missingBytes(app));
        }
    }

    @Test public void policyNormalisesThemeDelaySlideYoutubeIdAndDecodeSize() {
        assertEquals("space", SaverPolicy.theme("space"));
        // Unknown and null themes fall back to clock.
        assertEquals("clock", SaverPolicy.theme("aurora"));
        assertEquals("clock", SaverPolicy.theme(null));
        // Pairs of raw seconds and expected stored delay: 200 stays at 120 and 211 moves to 300,
        // on either side of their midpoint 210; very large values are capped at 1800.
        int[][] delays = {{0, 120}, {90, 120}, {200, 120}, {211, 300}, {300, 300}, {1000, 900}, {99_999, 1800}};
        for (int[] delay : delays) assertEquals(delay[1], SaverPolicy.delay(delay[0]));
        // A slide time of 0 becomes the 30 s default, 90 is kept, and 3600 is capped at 300.
        assertEquals(30, SaverPolicy.slideSeconds(0));
        assertEquals(90, SaverPolicy.slideSeconds(90));
        assertEquals(300, SaverPolicy.slideSeconds(3600));
        for (String link : new String[]{"https://www.youtube.com/watch?v=dQw4w9WgXcQ", "https://youtu.be/dQw4w9WgXcQ",
                "https://m.youtube.com/watch?feature=share&v=dQw4w9WgXcQ", "https://youtube.com/shorts/dQw4w9WgXcQ"})
            assertEquals(link, "dQw4w9WgXcQ", SaverPolicy.youtubeId(link));
        // Rejected links: plain http, a host that only starts with the video host, a user part, a
        // quote inside the id, an id that is too short, an empty string and a non-URL. Each yields
        // an empty id.
        for (String link : new String[]{"http://www.youtube.com/watch?v=dQw4w9WgXcQ", "https://www.youtube.com.evil.example/watch?v=dQw4w9WgXcQ",
                "https://user@www.youtube.com/watch?v=dQw4w9WgXcQ", "https://www.youtube.com/watch?v=dQw4w9WgX'Q", "https://www.youtube.com/watch?v=short", "", "youtube"})
            assertEquals(link, "", SaverPolicy.youtubeId(link));
        // Arguments are image width and height, screen width and height, and a flag; a 4K image on
        // a 1920x1080 screen decodes at screen size.
        assertArrayEquals(new int[]{1920, 1080}, SaverPolicy.decodeSize(3840, 2160, 1920, 1080, false));
        assertArrayEquals(new int[]{3840, 2160}, SaverPolicy.decodeSize(3840, 2160, 3840, 2160, false));
        // On a 4K screen the image decodes at full size, unless the flag is set, which gives
        // 1920x1080 instead.
        assertArrayEquals(new int[]{1920, 1080}, SaverPolicy.decodeSize(3840, 2160, 3840, 2160, true));
        // Scaling covers the screen: max(1920/4000, 1080/2000) = 0.54, so 4000x2000 becomes
        // 2160x1080.
        assertArrayEquals(new int[]{2160, 1080}, SaverPolicy.decodeSize(4000, 2000, 1920, 1080, false));
        // An image smaller than the screen is never enlarged.
        assertArrayEquals(new int[]{640, 360}, SaverPolicy.decodeSize(640, 360, 1920, 1080, false));
    }

    @Test public void appStartInstallsTheScreensaverOnlyOverTheUntouchedStockOne() {
        backdrop();
        // The saved choice "system" and delay 600 are what the app start reads when it decides
        // whether to install.
        prefs().edit().putString("tox-dream-choice", "system").putInt("delay", 600).commit();
        ((HomeApplication) app).onCreate();
        for (int i = 0; i < 50 && !DreamControl.selected(app); i++) Stage.settle(100);
        assertTrue(DreamControl.selected(app));
        // The install applies the saved 600 s delay as 600000 ms and sets the theme to nature.
        assertEquals("600000", Settings.System.getString(settings, "screen_off_timeout"));
        assertEquals("nature", prefs().getString("theme", ""));

        // Over the same untouched stock settings, a second start is expected to leave BACKDROP in
        // place.
        backdrop();
        prefs().edit().putString("tox-dream-choice", "system").commit();
        ((HomeApplication) app).onCreate();
        Stage.settle(1000);
        assertEquals(BACKDROP, Settings.Secure.getString(settings, "screensaver_components"));
    }
}
