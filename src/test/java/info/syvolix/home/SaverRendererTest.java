/*
 * Renders each screensaver theme through the preview activity and through the dream service, then
 * checks what appears on screen. theme() writes the "home-saver" preferences, and preview()
 * launches the preview and polls until an expected text shows, so every test picks its theme
 * before it renders. The dream test plays the system's part by binding HomeDreamService, answering
 * its manager calls with a proxy, and attaching and then detaching it. The quote and web tests
 * serve responses from a local HTTPS server, or let a page stay silent, to check the live, cached
 * and fallback displays. find is a depth-first view search that SaverSettingsTest also uses.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamService;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.net.StandInHttps;
import stubs.saver.QuoteServices;

@RunWith(RobolectricTestRunner.class)
public class SaverRendererTest {
    @Before public void stage() { Stage.g2(); }

    /**
     * commit writes synchronously, so the activity built right after this sees the new theme;
     * slide is fixed at 30 seconds for every test.
     */
    private static void theme(String theme, String youtube) {
        RuntimeEnvironment.getApplication().getSharedPreferences("home-saver", Context.MODE_PRIVATE).edit()
                .putString("theme", theme).putString("youtube", youtube).putInt("slide", 30).commit();
    }

    /**
     * Polls up to 100 times, settling 100 ms each time, and then asserts with the screen text as
     * the failure message.
     */
    private static ActivityController<SaverPreviewActivity> preview(String waitFor) {
        ActivityController<SaverPreviewActivity> controller = Robolectric.buildActivity(SaverPreviewActivity.class).setup();
        for (int i = 0; i < 100 && !Screen.text(controller.get()).contains(waitFor); i++) Stage.settle(100);
        assertTrue(Screen.text(controller.get()), Screen.text(controller.get()).contains(waitFor));
        return controller;
    }

    /**
     * Package-private so SaverSettingsTest can reuse it; returns the first match in depth-first
     * order, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) { T found = find(group.getChildAt(i), type); if (found != null) return found; }
        return null;
    }

    @Test public void previewRunsUntilAKeyAndTheDreamUntilItEnds() throws Exception {
        theme("clock", "");
        Activity shown = preview("SYVOLIX").get();
        // The clock theme shows today's date in the default locale's FULL format.
        assertTrue(Screen.text(shown), Screen.text(shown).contains(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new java.util.Date())));
        // A single key press ends the preview.
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(shown.isFinishing());

        // The system's side: its dream manager starts the DreamActivity that hands the window over.
        HomeDreamService dream = Robolectric.setupService(HomeDreamService.class);
        // Replaces the service's dream manager with a proxy: startDreamActivity builds the
        // DreamActivity from the given intent, as the system would, and every other call returns
        // false or null.
        org.robolectric.util.ReflectionHelpers.setField(dream, "mDreamManager", java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{android.service.dreams.IDreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity"))
                        Robolectric.buildActivity(android.service.dreams.DreamActivity.class, (Intent) args[0]).setup();
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        // Binds through IDreamService and calls attach and detach the way the system does.
        IDreamService system = IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)));
        system.attach(new Binder(), false, false, new android.os.IRemoteCallback.Stub() { @Override public void sendResult(android.os.Bundle data) {} });
        Stage.settle(300);
        TextView clock = find(dream.getWindow().getDecorView(), android.widget.TextClock.class);
        assertNotNull(clock);
        system.detach();
        Stage.settle(300);
        // After detach, the clock's container is no longer attached to any parent, so the dream's
        // content was taken down.
        assertEquals(null, clock.getParent().getParent());
    }

    @Test public void galleryThemeShowsItsScenesInTurn() {
        theme("space", "");
        ActivityController<SaverPreviewActivity> controller = preview("SYVOLIX");
        ImageView scenery = find(controller.get().getWindow().getDecorView(), ImageView.class);
        // Gallery images load asynchronously, so the test waits for the first bitmap before it
        // records it.
        for (int i = 0; i < 50 && scenery.getDrawable() == null; i++) Stage.settle(100);
        Object first = ((BitmapDrawable) scenery.getDrawable()).getBitmap();
        // Advancing 30 s matches the slide time written by theme(), so the scene has to change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        for (int i = 0; i < 50 && ((BitmapDrawable) scenery.getDrawable()).getBitmap() == first; i++) Stage.settle(100);
        assertNotEquals(first, ((BitmapDrawable) scenery.getDrawable()).getBitmap());
    }

    @Test public void quotesShowSourceStatusAndTimeAndTheCachedOnesWhenTheServiceFails() throws Exception {
        // try-with-resources shuts the HTTPS server down even when an assertion fails.
        try (StandInHttps web = StandInHttps.start()) {
            QuoteServices.currencies(web, "2026-12-15", Map.of("EUR", 0.95, "AUD", 1.5));
            theme("currencies", "");
            String live = Screen.text(preview("Updated").get());
            // AUD is served but must not appear; the status line names the source and "Live", and
            // the rate is shown to four decimals.
            assertTrue(live, live.contains("Frankfurter · ECB · Live") && live.contains("1 USD = 0.9500 EUR  ·  2026-12-15") && !live.contains("AUD"));
            // A 503 for the latest rates makes the next preview fall back to the last saved quotes
            // and say it is offline.
            web.serve("api.frankfurter.app", "/latest", 503, new byte[0]);
            String cached = Screen.text(preview("Updated").get());
            assertTrue(cached, cached.contains("Offline · last saved quotes") && cached.contains("1 USD = 0.9500 EUR"));

            QuoteServices.crypto(web, 1_765_000_000L, Map.of("bitcoin", new double[]{97000, -1.5}));
            theme("crypto", "");
            String crypto = Screen.text(preview("Updated").get());
            // A 1.5% fall is shown as "▼ 1.50%", and the price is grouped with two decimals.
            assertTrue(crypto, crypto.contains("CoinGecko · Live") && crypto.contains("BTC  97,000.00 USD  ▼ 1.50%"));
            // The crypto request always asks for the same fixed coin list in USD, with 24-hour
            // change and update time.
            assertTrue(web.requests.toString(), web.requests.contains("api.coingecko.com GET /api/v3/simple/price?ids=bitcoin,ethereum,solana,ripple,cardano,dogecoin&vs_currencies=usd&include_24hr_change=true&include_last_updated_at=true"));
        }
    }

    @Test public void webThemesLoadTheirPageAndFallBackToTheClock() {
        theme("youtube", "https://www.youtube.com/watch?v=abc");
        // An id as short as "abc" is not accepted, so the theme shows the prompt to choose a
        // video.
        preview("Choose a YouTube video in screensaver settings");
        theme("youtube", "https://youtu.be/dQw4w9WgXcQ");
        WebView video = find(preview("SYVOLIX").get().getWindow().getDecorView(), WebView.class);
        // A valid short link is loaded as HTML data with the video id embedded in it.
        assertTrue(shadowOf(video).getLastLoadDataWithBaseURL().data.contains("videoId:'dQw4w9WgXcQ'"));

        theme("stocks", "");
        Activity stocks = preview("SYVOLIX").get();
        WebView page = find(stocks.getWindow().getDecorView(), WebView.class);
        // The stocks page is loaded as data under its own base URL and fetches its JSON relative
        // to that URL.
        assertEquals("https://saver.example/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("fetch('/stocks.json'"));
        // With nothing answering after 30 s, the theme falls back to clock mode and says so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Screen.text(stocks), Screen.text(stocks).contains("Online theme unavailable · clock mode"));
    }
}
