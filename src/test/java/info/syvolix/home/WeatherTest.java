/*
 * Exercises the weather header, the saver's weather backdrop and the weather wallpaper against
 * OpenMeteo answers served over StandInHttps, plus the rules of WeatherPolicy. Tests share state
 * through WeatherRepository.PREFS: kyiv writes a chosen city and a cached answer there before the
 * code under test starts. header attaches and starts a WeatherView, search drives the city dialog,
 * and until keeps idling the main looper because answers arrive from background threads.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.net.StandInHttps;
import stubs.weather.OpenMeteo;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    static WeatherView header(MainActivity activity) {
        // The header is created here because WallpaperTest.home leaves out the rest of onCreate;
        // it is added to root so Screen.text can read it.
        activity.weather = new WeatherView(activity);
        activity.root.addView(activity.weather);
        activity.weather.start();
        Stage.settle(1000);
        return activity.weather;
    }

    static void search(MainActivity activity, String name) {
        activity.content.weatherSettings();
        WallpaperTest.press(activity, "City");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        ShadowToast.reset();
        // The input dialog is remembered so that a different latest dialog signals the result
        // list, while a toast signals no match.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Screen.press(activity, "Search");
        until(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != before);
    }

    /** Kyiv chosen, with an answer fetched minutesAgo. */
    static void kyiv(double celsius, int code, long minutesAgo) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The city goes in through WeatherRepository.choose; the cached answer and its fetch time,
        // minutesAgo minutes before now, go into the same preferences.
        WeatherRepository.choose(context, new JSONObject("{\"name\":\"Kyiv\",\"country\":\"Ukraine\",\"latitude\":50.45,\"longitude\":30.52}"));
        context.getSharedPreferences(WeatherRepository.PREFS, 0).edit()
                .putString("answer", "{\"current\":{\"temperature_2m\":" + celsius + ",\"weather_code\":" + code + ",\"is_day\":1}}")
                .putLong("fetched", System.currentTimeMillis() - minutesAgo * 60_000).commit();
    }

    /** Runs the main looper until done holds (the stand-in's first TLS answer can take a while). */
    static void until(BooleanSupplier done) {
        // At most 100 rounds of 100 ms, about ten seconds, after which the condition must hold.
        for (int wait = 0; wait < 100 && !done.getAsBoolean(); wait++) Stage.settle(100);
        assertTrue(done.getAsBoolean());
    }

    @Test public void cityIsSearchedPickedAndShownInTheHeader() throws Exception {
        try (StandInHttps web = StandInHttps.start()) {
            // The service answers 3.4 °C for Kyiv, shown rounded as 3°C.
            OpenMeteo.install(web).city("Kyiv", "Ukraine", 50.45, 30.52, 3.4, 3);
            MainActivity activity = WallpaperTest.home();
            WeatherView header = header(activity);
            // With no city chosen the header stays hidden.
            assertEquals(View.GONE, header.getVisibility());
            search(activity, "Atlantis");
            assertEquals("No city found", ShadowToast.getTextOfLatestToast());
            search(activity, "ky");
            WallpaperTest.press(activity, "Kyiv, Ukraine");
            until(() -> Screen.text(activity).contains("Kyiv, Ukraine  3°C"));
            activity.content.weatherSettings();
            // Pressing the unit item switches to Fahrenheit: 3.4 °C is 38.12 °F, shown as 38°F.
            WallpaperTest.press(activity, "°C");
            until(() -> Screen.text(activity).contains("Kyiv, Ukraine  38°F"));
        }
    }

    @Test public void headerWithoutCityIsEmptyAndFailureKeepsTheStaleAnswer() throws Exception {
        try (StandInHttps web = StandInHttps.start()) {
            // Every request fails with status 503, so only the cached answer can be shown.
            OpenMeteo.install(web).city("Kyiv", "Ukraine", 50.45, 30.52, 9, 3).status = 503;
            MainActivity activity = WallpaperTest.home();
            WeatherView header = header(activity);
            assertEquals(View.GONE, header.getVisibility());
            // No city means no request at all.
            assertTrue(web.requests.isEmpty());
            // The header is stopped before seeding and started again, so the new city and the
            // 180-minute-old answer are picked up on restart.
            header.stop();
            kyiv(3.4, 3, 180);
            header.start();
            // The old answer leads to exactly one fetch; after it fails the header keeps 3°C and
            // adds the ◷ mark.
            until(() -> web.requests.size() == 1);
            Stage.settle(300);
            assertTrue(Screen.text(activity), Screen.text(activity).contains("Kyiv, Ukraine  3°C  ◷"));
        }
    }

    @Test public void saverBackdropFollowsWeatherStyle() throws Exception {
        try (StandInHttps web = StandInHttps.start()) {
            OpenMeteo.install(web).city("Kyiv", "Ukraine", 50.45, 30.52, 21.5, 0);
            kyiv(3.4, 61, 180);
            Context context = RuntimeEnvironment.getApplication();
            // weather-style photo in the home-saver preferences selects the photo backdrop.
            context.getSharedPreferences("home-saver", 0).edit().putString("weather-style", "photo").commit();
            // A one-element array lets the repository's callback refer to the backdrop constructed
            // on the next line.
            WeatherBackdrop[] backdrop = new WeatherBackdrop[1];
            WeatherRepository weather = new WeatherRepository(context, () -> backdrop[0].update(), true);
            backdrop[0] = new WeatherBackdrop(context, new HomeStore(context), weather, true);
            weather.start();
            backdrop[0].resume();
            // The 180-minute-old cache is refreshed: fetched moves into the last minute and the
            // new 21.5 °C rounds to 22.
            until(() -> weather.fetched > System.currentTimeMillis() - 60_000);
            assertEquals(22, WeatherPolicy.temperature(weather.state().temperature, false));
            until(() -> backdrop[0].photo != null);
            // Weather code 0 from the service yields weather/clear.png as the photo.
            assertEquals(WallpaperTest.width("weather/clear.png"), backdrop[0].photo.getWidth());
            context.getSharedPreferences("home-saver", 0).edit().putString("weather-style", "material").commit();
            // Switching the style to material and updating drops the photo.
            backdrop[0].update();
            assertNull(backdrop[0].photo);
            backdrop[0].close();
            weather.close();
        }
    }

    @Test public void weatherWallpaperReplacesTheImage() throws Exception {
        try (StandInHttps web = StandInHttps.start()) {
            OpenMeteo.install(web).city("Kyiv", "Ukraine", 50.45, 30.52, 21.5, 0);
            kyiv(21.5, 0, 0);
            MainActivity activity = WallpaperTest.home();
            // Child 2 of root holds the weather layer and child 0 is the image layer.
            FrameLayout layer = (FrameLayout) activity.root.getChildAt(2);
            ImageView image = (ImageView) activity.root.getChildAt(0);
            // Weather wallpaper toggles: the first press puts a WeatherBackdrop in the layer and
            // clears the image, the second empties the layer and restores aurora.
            WallpaperTest.choose(activity, "Weather wallpaper");
            assertTrue(layer.getChildAt(0) instanceof WeatherBackdrop);
            assertNull(image.getDrawable());
            WallpaperTest.choose(activity, "Weather wallpaper");
            assertEquals(0, layer.getChildCount());
            assertEquals(WallpaperTest.width("wallpapers/aurora.png"), WallpaperTest.shown(activity));
        }
    }

    @Test public void temperatureAndStalenessRules() {
        // Halves round up: 21.5 °C gives 22, and 21.5 °C is 70.7 °F, giving 71; −40 is the same in
        // both scales, 0 °C is 32 °F, and −0.4 °C rounds to 0.
        assertEquals(22, WeatherPolicy.temperature(21.5, false));
        assertEquals(71, WeatherPolicy.temperature(21.5, true));
        assertEquals(-40, WeatherPolicy.temperature(-40, true));
        assertEquals(32, WeatherPolicy.temperature(0, true));
        assertEquals(0, WeatherPolicy.temperature(-0.4, false));
        long now = 1_700_000_000_000L;
        // A fetch time of 0 is never stale; the limit lies near one hour, 59 minutes fresh and 61
        // stale. A fetch time 30 s ahead of now is tolerated, 5 minutes ahead counts as stale.
        assertFalse(WeatherPolicy.stale(now, 0));
        assertFalse(WeatherPolicy.stale(now, now - 59 * 60_000));
        assertTrue(WeatherPolicy.stale(now, now - 61 * 60_000));
        assertFalse(WeatherPolicy.stale(now, now + 30_000));
        assertTrue(WeatherPolicy.stale(now, now + 5 * 60_000));
    }
}
