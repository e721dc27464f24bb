/*
 * Drives the real home activity under Robolectric and checks what a user sees and what it saves:
 * seeded favourites, launching apps, the app menu, moving apps with the D-pad, the drawer,
 * appearance and settings menus, channel rows, search, the handover prompt, the what's-new notice,
 * USB and the guide. Before each test, Stage.g2 prepares the device and Apps.install installs the
 * labelled apps and returns the channel handle. home() builds and resumes the activity, settles
 * both the background work and the main looper, and then gives it window focus, which the screen
 * needs before it acts on presses. Views are found by tags such as "app-row:<row>" and
 * "app:<row>:<component>". Saved state is read back through SharedPreferences and HomeStore rather
 * than through the UI.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import info.syvolix.testing.Apps;
import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.StorageVolumeBuilder;

import stubs.tv.TvStandIn;

/**
 * Every test runs on the same large screen qualifier, so the tile widths and row positions it
 * measures are comparable from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h1400dp")
public class HomeTest {
    /**
     * Handle from Apps.install; the channel test uses it to add a channel while Home is running.
     */
    private TvStandIn tv;

    /**
     * Runs before every test, so each one starts from a freshly staged device with the apps
     * installed again.
     */
    @Before public void device() {
        Stage.g2();
        tv = Apps.install();
    }

    /**
     * Settles background work, then moves the main looper's clock on by 400 ms so delayed posts
     * fire, then settles again for any work those posts started.
     */
    private static void settle() {
        Stage.settle(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Stage.settle(300);
    }

    /**
     * setup() takes the activity through create, start and resume; a null intent gives a plain
     * launch.
     */
    private static MainActivity home(Intent intent) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        focus(home);
        return home;
    }

    /** Gives Home the window focus, as the window manager does once nothing covers it. */
    private static void focus(Activity home) {
        // A window that was never attached has no view root to focus, so the helper does nothing.
        if (home.getWindow().getDecorView().getViewRootImpl() == null) return;
        ((ShadowViewRootImpl) Shadow.extract(home.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        settle();
    }

    private static MainActivity home() { return home(null); }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /**
     * Reads the saved favourites list "apps" straight from the store, so the assertions check what
     * was persisted and not only what is drawn.
     */
    private static List<String> favourites() { return new HomeStore(RuntimeEnvironment.getApplication()).list("apps"); }

    /**
     * The row's RecyclerView is found by its "app-row:<row>" tag; if that row is absent,
     * getAdapter is called on null and throws NullPointerException.
     */
    private static int count(Activity home, String row) {
        return ((RecyclerView) home.getWindow().getDecorView().findViewWithTag("app-row:" + row))
                .getAdapter().getItemCount();
    }

    /**
     * The tag joins the row name and the app's flattened component, so the same app has a
     * different tile in each row; returns null when the tile is not shown.
     */
    private static View tile(Activity home, String row, String label) {
        return home.getWindow().getDecorView().findViewWithTag("app:" + row + ":" + Apps.component(label));
    }

    /** Presses, then gives Home its window focus back once no dialog covers it. */
    private static void press(Activity activity, String label) {
        Screen.press(activity, label);
        settle();
        if (activity instanceof MainActivity && !((MainActivity) activity).hasDialogs()) focus(activity);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next started
     * activity, or null.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void homeShowsHeaderSeededFavouritesAndEveryApp() {
        MainActivity home = home();
        String screen = Screen.text(home);
        for (String label : new String[] {"Control", "All apps", "Settings", "Favorites"})
            assertTrue(screen, screen.contains(label));
        // The four seeded favourites are expected in exactly this order.
        assertEquals(Arrays.asList(Apps.component("Cinema"), Apps.component("Music"),
                Apps.component("News"), Apps.component("Radio")), favourites());
        assertEquals(4, count(home, "apps"));
        // The all-apps row holds one tile per installed label.
        assertEquals(Apps.LABELS.length, count(home, "all-app-order"));
        View cinema = tile(home, "all-app-order", "Cinema");
        assertEquals("Cinema", cinema.getContentDescription());
        // A tile's first child is the ImageView carrying the app icon.
        assertNotNull(((ImageView) ((android.view.ViewGroup) cinema).getChildAt(0)).getDrawable());
    }

    @Test public void tileStartsItsAppAndAGoneOneToastsAndReloads() {
        MainActivity home = home();
        tile(home, "apps", "Music").performClick();
        assertEquals(Apps.component("Music"), started(home).getComponent().flattenToString());
        // With checkActivities on, starting an activity that no longer resolves throws
        // ActivityNotFoundException; Home reports that with the "unavailable" toast and reloads
        // the rows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(home.getPackageManager()).removeActivity(
                android.content.ComponentName.unflattenFromString(Apps.component("Sports")));
        tile(home, "all-app-order", "Sports").performClick();
        assertEquals("unavailable", ShadowToast.getTextOfLatestToast());
        settle();
        // After the reload, the removed app has left the all-apps row.
        assertEquals(Apps.LABELS.length - 1, count(home, "all-app-order"));
    }

    @Test public void appMenuTogglesFavouritesAndOpensAppInfo() {
        MainActivity home = home();
        tile(home, "all-app-order", "Weather").performLongClick();
        // Adding Weather makes the favourites row grow from 4 to 5 tiles.
        press(home, "Add to favourites");
        assertTrue(favourites().contains(Apps.component("Weather")));
        assertEquals(5, count(home, "apps"));
        tile(home, "apps", "Weather").performLongClick();
        press(home, "Remove from favourites");
        assertEquals(4, count(home, "apps"));
        tile(home, "apps", "News").performLongClick();
        press(home, "App info");
        Intent info = started(home);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // App info opens the system details screen for the app's package as a "package:" URI.
        assertEquals("package:org.example.news", info.getDataString());
    }

    /**
     * Sends a full key press, down then up, and settles so Home has handled it before the next
     * assertion.
     */
    private static void key(Activity home, int code) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
    }

    @Test public void moveAppSavesOnCenterAndCancelsOnBack() {
        MainActivity home = home();
        tile(home, "apps", "Cinema").performLongClick();
        press(home, "Move app");
        // Cinema starts at index 0, so LEFT is clamped, the two RIGHT presses take it to index 2,
        // and CENTER saves that position.
        key(home, KeyEvent.KEYCODE_DPAD_LEFT);
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        List<String> saved = favourites();
        assertEquals(Apps.component("Cinema"), saved.get(2));
        tile(home, "apps", "Music").performLongClick();
        press(home, "Move app");
        // Music is moved but BACK cancels, so the saved list must equal the one from the first
        // move.
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(home, KeyEvent.KEYCODE_BACK);
        assertFalse(home.editingApps());
        assertEquals(saved, favourites());
        home.finish();
        // A freshly built activity lays the favourites row out from the saved order, so its first
        // child carries the tag of saved[0].
        MainActivity again = home();
        RecyclerView row = again.getWindow().getDecorView().findViewWithTag("app-row:apps");
        assertEquals("app:apps:" + saved.get(0), row.getChildAt(0).getTag());
    }

    @Test public void drawerOpensAppsAndTogglesFavourites() {
        MainActivity home = home();
        press(home, "All apps");
        Dialog drawer = ShadowDialog.getLatestDialog();
        // The drawer is a dialog, and its grid is found by the "app-drawer" tag inside the
        // dialog's content view.
        assertNotNull(drawer.findViewById(android.R.id.content).findViewWithTag("app-drawer"));
        // The drawer's favourite toggles are matched by content descriptions that end with the app
        // label.
        press(home, "Remove from favourites: Cinema");
        assertFalse(favourites().contains(Apps.component("Cinema")));
        press(home, "Add to favourites: Cinema");
        assertTrue(favourites().contains(Apps.component("Cinema")));
        RecyclerView grid = drawer.findViewById(android.R.id.content).findViewWithTag("app-drawer");
        // Clicking the fourth drawer item is expected to start Radio and to close the drawer.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(Apps.component("Radio"), started(home).getComponent().flattenToString());
        assertFalse(drawer.isShowing());
    }

    @Test public void appearanceChoicesRerenderHomeAndResetRestoresThem() {
        MainActivity home = home();
        // The default tile width is recorded so the Smallest choice and the Reset can both be
        // measured against it.
        int width = tile(home, "apps", "Cinema").getLayoutParams().width;
        press(home, "Settings");
        press(home, "Appearance");
        press(home, "App size: Medium");
        press(home, "Smallest");
        assertTrue(tile(home, "apps", "Cinema").getLayoutParams().width < width / 2);
        // Choosing the compact header swaps the "top:Settings" entry for a single "top:compact"
        // view.
        press(home, "Headers: Full");
        press(home, "Compact");
        View compact = home.getWindow().getDecorView().findViewWithTag("top:compact");
        assertNotNull(compact);
        assertNull(home.getWindow().getDecorView().findViewWithTag("top:Settings"));
        // Reset asks for confirmation; only after OK do the tile width and the full header come
        // back.
        press(home, "Reset");
        press(home, "OK");
        assertEquals(width, tile(home, "apps", "Cinema").getLayoutParams().width);
        assertNotNull(home.getWindow().getDecorView().findViewWithTag("top:Settings"));
        // Writes appearance values directly and applies them without any dialog, then checks that
        // the compact entry offers "All apps" and that it opens the drawer.
        Appearance.set(home, 7, 1);
        home.applyAppearance();
        settle();
        // Closes the dialog left open by the earlier steps, so the next press reaches the compact
        // entry.
        ShadowDialog.getLatestDialog().dismiss();
        home.getWindow().getDecorView().findViewWithTag("top:compact").performClick();
        settle();
        press(home, "All apps");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(android.R.id.content)
                .findViewWithTag("app-drawer"));
    }

    @Test public void settingsMenuOpensEveryScreenAndSwitchesLanguage() {
        MainActivity home = home();
        // Class names are compared by suffix because two of the targets belong to the g2modifier
        // package and not to Home.
        String[][] screens = {{"Screensaver", "SaverSettingsActivity"}, {"Guide", "GuideActivity"},
                {"Companion", "g2modifier.CompanionActivity"}, {"Control", "g2modifier.MainActivity"}};
        for (String[] screen : screens) {
            press(home, "Settings");
            press(home, screen[0]);
            assertTrue(started(home).getComponent().getClassName().endsWith(screen[1]));
            // Each pick leaves the settings menu open; dismissing it lets the next loop press a
            // fresh "Settings".
            ShadowDialog.getLatestDialog().dismiss();
        }
        press(home, "Settings");
        press(home, "Language");
        press(home, "Українська");
        // The chosen language is stored as "uk" in the "home-language" preferences and read back
        // the same way by HomeLanguage.
        assertEquals("uk", prefs("home-language").getString("language", ""));
        assertEquals("uk", HomeLanguage.language(home));
    }

    @Test public void channelRowsShowProgramsAndTheRowMenuRenamesAndMoves() {
        MainActivity home = home();
        String screen = Screen.text(home);
        assertTrue(screen, screen.contains("Cinema picks") && screen.contains("Night train"));
        // Adds a channel while Home is running; content.load() has to be called before it shows up
        // in the rows.
        long id = tv.channel("org.example.news", "Headlines");
        home.content.load();
        settle();
        assertTrue(Screen.text(home).contains("Headlines"));
        press(home, "Headlines");
        press(home, "Rename row");
        field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Top stories");
        press(home, "OK");
        // A rename is saved per channel under "title:<id>" in the "home-v1" preferences.
        assertEquals("Top stories", prefs("home-v1").getString("title:" + id, ""));
        assertTrue(Screen.text(home).contains("Top stories"));
        press(home, "Top stories");
        press(home, "Move row up");
        List<String> order = new HomeStore(home).list("row-order");
        // Moving the row up puts the channel id right after "all-app-order" in the saved row
        // order, and the two section views end up adjacent, one index apart.
        assertEquals(Arrays.asList("all-app-order", String.valueOf(id)), order.subList(0, 2));
        assertEquals(1, home.rows.indexOfChild(home.rows.findViewWithTag("section:channel:" + id))
                - home.rows.indexOfChild(home.rows.findViewWithTag("section:apps:all-app-order")));
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null when there is
     * none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            EditText found = field(group.getChildAt(index));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void searchKeepsMatchingAppsInBothRows() {
        MainActivity home = home();
        // The search field filters both rows at once; "mu" leaves only Music, and clearing the
        // text brings every app back.
        field(home.rows).setText("mu");
        settle();
        assertEquals(1, count(home, "apps"));
        assertEquals(1, count(home, "all-app-order"));
        assertNotNull(tile(home, "all-app-order", "Music"));
        field(home.rows).setText("");
        settle();
        assertEquals(Apps.LABELS.length, count(home, "all-app-order"));
    }

    @Test public void handoverConfirmsOnceWithinItsWindow() {
        HandoverProvider provider = Robolectric.buildContentProvider(HandoverProvider.class).create().get();
        // The provider reads the caller's uid, so the test sets one before calling "begin" with a
        // 32-character nonce.
        ShadowBinder.setCallingUid(2000);
        String nonce = "0123456789abcdef0123456789abcdef";
        provider.call("begin", nonce, null);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        settle();
        focus(home);
        // A begun handover makes the next Home launch show the confirmation prompt.
        assertTrue(Screen.text(home).contains("Keep this Home?"));
        press(home, "Keep home");
        // "status" must report the same nonce, now confirmed.
        Bundle status = provider.call("status", null, null);
        assertEquals(nonce, status.getString("nonce"));
        assertTrue(status.getBoolean("confirmed"));
        // Clears the saved confirmation and resumes Home again; the prompt must not come back, so
        // a handover prompts only once.
        prefs("handover").edit().putBoolean("confirmed", false).commit();
        controller.pause().resume();
        settle();
        assertFalse(Screen.text(home).contains("Keep this Home?"));
    }

    @Test public void whatsNewShowsOnceAfterAnUpdateAndUsbShowsWhileMounted() {
        MainActivity first = home();
        assertFalse(Screen.text(first).contains("What's new"));
        // A first launch records the current version silently, without showing the notice.
        assertEquals("1.0", prefs("home-v1").getString("seen-version", ""));
        first.finish();
        // Setting an older seen version makes the next launch show "What's new" once; after OK,
        // later launches stay quiet.
        prefs("home-v1").edit().putString("seen-version", "0.9").commit();
        MainActivity updated = home();
        assertTrue(Screen.text(updated).contains("What's new"));
        press(updated, "OK");
        updated.finish();
        MainActivity later = home();
        assertFalse(Screen.text(later).contains("What's new"));
        View usb = later.getWindow().getDecorView().findViewWithTag("top:usb");
        // The USB entry stays hidden until a removable volume is mounted.
        assertEquals(View.GONE, usb.getVisibility());
        ShadowStorageManager storage = shadowOf(later.getSystemService(
                android.os.storage.StorageManager.class));
        // A removable, mounted volume with an fs UUID plus the ACTION_MEDIA_MOUNTED broadcast is
        // what makes the entry appear; clicking it opens a VIEW intent whose data names that UUID.
        storage.addStorageVolume(new StorageVolumeBuilder("usb", new File("/storage/1234-ABCD"),
                "USB drive", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid("1234-ABCD").build());
        later.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                android.net.Uri.parse("file:///storage/1234-ABCD")));
        settle();
        assertEquals(View.VISIBLE, usb.getVisibility());
        usb.performClick();
        Intent open = started(later);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().contains("1234-ABCD"));
    }

    @Test public void guideShowsTheProfileInTheChosenLanguageAndSwitchesProfile() {
        // The language is saved before launch, so the guide has to read it at creation.
        prefs("home-language").edit().putString("language", "uk").commit();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        String screen = Screen.text(guide);
        assertTrue(screen, screen.contains("Довідка Home") && screen.contains("Standard box"));
        // Choosing another device updates the profile line in the same language.
        Screen.press(guide, "Вибрати пристрій");
        Screen.press(guide, "Pro box");
        assertTrue(Screen.text(guide).contains("Профіль для: Pro box."));
    }

    @Test public void openAppsExtraOpensTheDrawer() {
        MainActivity home = home(new Intent(Intent.ACTION_MAIN)
                .putExtra("info.syvolix.home.OPEN_APPS", true));
        Dialog drawer = ShadowDialog.getLatestDialog();
        assertTrue(drawer.isShowing());
        assertNotNull(drawer.findViewById(android.R.id.content).findViewWithTag("app-drawer"));
        // Home removes the extra from its intent after opening the drawer.
        assertFalse(home.getIntent().hasExtra("info.syvolix.home.OPEN_APPS"));
    }
}
