/*
 * Drives Home's backdrop through its wallpaper settings menu under Robolectric and checks what the
 * layers of the root FrameLayout show and what HomeStore keeps. home builds only the activity's
 * root, store and content, and choose opens the settings menu and presses labels in order through
 * press. pick answers the document picker that a choice started, feeding asset bytes through the
 * shadow content resolver. shown and width compare pictures by bitmap width. The last test checks
 * the rules of WallpaperRotation, VideoWallpaperPolicy and WeatherPhotoPolicy directly, without
 * any views.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Home's root, store and content as MainActivity.onCreate makes them; the rest of onCreate
     * (rows, header, updates) is left out here.
     */
    static MainActivity home() {
        // The device identity and debug flag are set before the activity is built, so whatever the
        // activity reads from Build already sees them.
        Stage.g2();
        // get() without setup() leaves the activity uncreated, which is why the fields onCreate
        // would fill are assigned by hand below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.root = new FrameLayout(activity);
        activity.setContentView(activity.root);
        activity.store = new HomeStore(activity);
        activity.content = new HomeContent(activity);
        // Starting the backdrop loads the wallpaper; with nothing stored the first test expects
        // aurora. settle lets work posted back to the main looper finish before tests read the
        // layers.
        activity.content.resumeBackdrop();
        Stage.settle(300);
        return activity;
    }

    static void choose(MainActivity activity, String... labels) {
        // Each call reopens the settings menu, so labels are pressed from the top menu down, e.g.
        // "Preset" then "facets".
        activity.content.wallpaperSettings();
        for (String label : labels) press(activity, label);
        Stage.settle(300);
    }

    /** Presses a menu item by label, also when the menu's list has not been laid out. */
    static void press(MainActivity activity, String label) {
        // Only the latest alert dialog is considered; if it is not showing, has no list, or no
        // item contains label, the press falls back to searching the screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = dialog != null && dialog.isShowing() && dialog.getListView() != null
                ? shadowOf(dialog).getItems() : null;
        for (int index = 0; items != null && index < items.length; index++)
            if (items[index].toString().contains(label)) { shadowOf(dialog).clickOnItem(index); Stage.settle(200); return; }
        Screen.press(activity, label);
        Stage.settle(200);
    }

    /**
     * The picture Home's image layer shows, named by its width: each placeholder asset has its
     * own, and widths read the same in every graphics mode.
     */
    static int shown(MainActivity activity) {
        // Child 0 of root is the image layer; a null or non-bitmap drawable fails here with an
        // exception rather than an assertion.
        return ((BitmapDrawable) ((ImageView) activity.root.getChildAt(0)).getDrawable()).getBitmap().getWidth();
    }

    static int width(String asset) throws Exception {
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            // decodeStream returns null for bytes it cannot decode, which would surface as a
            // NullPointerException.
            return BitmapFactory.decodeStream(input).getWidth();
        }
    }

    static void pick(MainActivity activity, int request, String asset) throws Exception {
        // Taking the next started activity for result consumes it, so each pick must follow
        // exactly one choice that opened the picker.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Any content URI works as long as the shadow resolver holds bytes for it; the bytes are
        // read fully so the stream stays usable after the asset is closed.
        Uri picked = Uri.parse("content://picker/" + asset);
        try (InputStream input = activity.getAssets().open(asset)) {
            shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(input.readAllBytes()));
        }
        // The result goes straight to onActivityResult with the request code the picker was
        // started with, as the system would deliver it after a pick.
        activity.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        Stage.settle(500);
    }

    @Test public void presetShowsItsImage() throws Exception {
        MainActivity activity = home();
        assertEquals(width("wallpapers/aurora.png"), shown(activity));
        choose(activity, "Preset", "facets");
        // The chosen preset is persisted under wallpaper-preset, not only shown.
        assertEquals("facets", activity.store.text("wallpaper-preset", ""));
        assertEquals(width("wallpapers/facets.png"), shown(activity));
    }

    @Test public void importedImageReplacesAndYieldsToPreset() throws Exception {
        MainActivity activity = home();
        choose(activity, "Choose image");
        pick(activity, 12, "wallpapers/orbit.png");
        // An imported image is kept as the importer's file; a second import replaces the picture,
        // and choosing a preset afterwards deletes the file.
        assertTrue(new WallpaperImporter(activity).file().exists());
        assertEquals(width("wallpapers/orbit.png"), shown(activity));
        choose(activity, "Choose image");
        pick(activity, 12, "wallpapers/facets.png");
        assertEquals(width("wallpapers/facets.png"), shown(activity));
        choose(activity, "Preset", "aurora");
        assertFalse(new WallpaperImporter(activity).file().exists());
        assertEquals(width("wallpapers/aurora.png"), shown(activity));
    }

    @Test public void dimAndFitChangeOverlayAndScale() {
        MainActivity activity = home();
        choose(activity, "Dim", "60%");
        // Child 3 of root is the dim overlay: 60% of 255 is 153, so the alpha of its color carries
        // the chosen dim.
        assertEquals(153, Color.alpha(((ColorDrawable) activity.root.getChildAt(3).getBackground()).getColor()));
        ImageView image = (ImageView) activity.root.getChildAt(0);
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        // Pressing the item labelled "Fit: crop" switches the same ImageView from CENTER_CROP to
        // FIT_CENTER.
        choose(activity, "Fit: crop");
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
    }

    @Test public void galleryRotationAdvancesWhileResumed() {
        MainActivity activity = home();
        choose(activity, "Gallery rotation", "Space", "Every 15 min");
        // The stored rotation holds the theme, an empty middle field and the interval in minutes,
        // the three fields WallpaperRotation.parse takes.
        assertEquals("space||15", activity.store.text("wallpaper-gallery", ""));
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // The scheduled time is in uptime millis, so the delay is measured against
        // SystemClock.uptimeMillis and must fall in (0, 15 min].
        long delay = next.toMillis() - android.os.SystemClock.uptimeMillis();
        assertTrue("next slot in " + delay, delay > 0 && delay <= 15 * 60_000);
        activity.content.pauseBackdrop();
        // Duration.ZERO means no task is left on the main looper, so pausing removes the pending
        // rotation.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test public void videoPresetAndChosenVideoPlayUntilOff() throws Exception {
        MainActivity activity = home();
        // Child 1 of root is the VideoView, hidden until a video mode is chosen.
        VideoView video = (VideoView) activity.root.getChildAt(1);
        assertEquals(View.GONE, video.getVisibility());
        choose(activity, "Video wallpaper", "ocean");
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(HomeBackdrop.VIDEO_URL + "ocean.mp4", shadowOf(video).getVideoURIString());
        // While the ocean preset plays, the image layer shows video-wallpapers/ocean.jpg.
        assertEquals(width("video-wallpapers/ocean.jpg"), shown(activity));
        choose(activity, "Video wallpaper", "Choose video");
        // Choosing a video starts the picker with request code 14; the picked bytes become the
        // importer's video file, played from a file URI.
        pick(activity, 14, "video-wallpapers/ocean.jpg");
        assertEquals("custom", activity.store.text("video-wallpaper", ""));
        assertEquals(Uri.fromFile(new WallpaperImporter(activity).video()).toString(), shadowOf(video).getVideoURIString());
        // Turning video off hides the VideoView and brings back the aurora image.
        choose(activity, "Video wallpaper", "off");
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(width("wallpapers/aurora.png"), shown(activity));
    }

    @Test public void rotationAndVideoRules() {
        WallpaperRotation rotation = WallpaperRotation.parse("space|b.jpg|15");
        // Parsing and encoding round-trip; an empty middle field and a zero interval are both
        // accepted.
        assertEquals("space|b.jpg|15", rotation.encode());
        assertEquals("space||0", WallpaperRotation.parse("space||0").encode());
        // Rejected: null, empty, too few fields, an empty first field, a non-numeric or negative
        // interval, and four fields.
        for (String flawed : new String[] {null, "", "space", "|a|5", "space|a|x", "space|a|-1", "a|b|c|1"})
            assertNull(flawed, WallpaperRotation.parse(flawed));
        // One period of 15 minutes is 900000 ms. At 4 periods + 1 ms the slot is 4 and 1 ms of it
        // has passed, so the next change is period − 1 away; exactly on a boundary the delay is a
        // full period, not zero.
        long period = 15 * 60_000L;
        assertEquals(4, rotation.slot(4 * period + 1));
        assertEquals(period - 1, rotation.nextDelay(4 * period + 1));
        assertEquals(period, rotation.nextDelay(4 * period));
        // An interval of 0 keeps slot 0 at any time.
        assertEquals(0, WallpaperRotation.parse("space|a|0").slot(4 * period));
        // The expected indexes fit (start + slot) mod count: (1 + 4) mod 3 = 2 and (2 + 1) mod 3 =
        // 0; a count of 0 still yields 0.
        assertEquals(2, rotation.index(1, 3, 4 * period));
        assertEquals(0, rotation.index(2, 3, period));
        assertEquals(0, rotation.index(0, 0, period));
        // Only "custom" and the exact lowercase preset name "ocean" pass; other case, image preset
        // names, null and empty all read as "off".
        assertEquals("custom", VideoWallpaperPolicy.mode("custom"));
        assertEquals("ocean", VideoWallpaperPolicy.mode("ocean"));
        for (String other : new String[] {null, "", "off", "Ocean", "facets"})
            assertEquals("off", VideoWallpaperPolicy.mode(other));
        // A 7680×4320 photo for a 1920×1080 screen decodes at sample 4 and a 3840×2160 one at 2; a
        // smaller size, including 0×0, stays at 1.
        assertEquals(4, WeatherPhotoPolicy.sample(7680, 4320, 1920, 1080));
        assertEquals(2, WeatherPhotoPolicy.sample(3840, 2160, 1920, 1080));
        assertEquals(1, WeatherPhotoPolicy.sample(800, 600, 1920, 1080));
        assertEquals(1, WeatherPhotoPolicy.sample(0, 0, 1920, 1080));
    }
}
