/*
 * Builds and runs the screensaver view. start assembles a full-screen FrameLayout with a
 * background image and a clock panel, then picks one content mode from the saved theme: market
 * quotes, a web page (stock page or YouTube video), a weather backdrop, a shuffled image gallery,
 * or the plain clock. Timed work runs on a main-thread Handler, while decoding and network loads
 * run on a single worker thread and post their results back. Each start and stop increments
 * generation, and posted results check live(token), so work from an earlier session is dropped.
 * stop cancels callbacks, shuts down the worker, destroys the WebView and removes all child views,
 * so a later start rebuilds everything.
 */
package info.syvolix.home;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SaverRenderer extends ContextWrapper {
    /**
     * Runs every timed callback; stop clears all its queued messages with one call.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private FrameLayout root;
    /**
     * Created anew on each start; being single-threaded, tasks run in the order they are
     * submitted.
     */
    private ExecutorService worker;
    /**
     * Passed to every market load; stop cancels it so a load in flight can abort.
     */
    private ScreenSaverMarketData.Cancellation cancellation;
    private WebView browser;
    private ImageView scenery;
    private TextClock clock;
    private TextView detail;
    private LinearLayout clockPanel;
    private WeatherRepository weather;
    private WeatherBackdrop weatherBackdrop;
    /**
     * Shuffled playlist; null until loadScenes posts its result, and reset to null by stop.
     */
    private List<SaverGallery.Scene> scenes;
    private Bitmap current;
    /**
     * Index of the next scene to show; reaching scenes.size() makes nextScene reshuffle.
     */
    private int slideIndex;
    private int shiftStep;
    private boolean active;
    /**
     * Session counter that tokens are compared against in live, so callbacks captured in an older
     * session stop matching.
     */
    private int generation;
    /**
     * Only the first market load shows the loading text; later refreshes keep the old quotes until
     * new ones replace them.
     */
    private boolean marketShown;
    /**
     * Set from page titles; the 30-second watchdogs in web fall back to the clock when the
     * matching flag is still false.
     */
    private boolean videoPlaying;
    private boolean stockReady;
    private String theme;

    /**
     * root is created once and reused across start/stop cycles; stop only removes its children.
     */
    SaverRenderer(Context base) {
        super(base);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF050A11);
    }

    /**
     * The language code "uk" picks the Ukrainian text, "ru" the Russian text, and any other code
     * the base text.
     */
    private String localize(String base, String ukrainian, String russian) {
        String language = HomeLanguage.language(this);
        return language.equals("uk") ? ukrainian : language.equals("ru") ? russian : base;
    }

    FrameLayout view() { return root; }

    /**
     * The early return keeps a second start from creating a second worker or a duplicate set of
     * views.
     */
    void start() {
        if (active) return;
        active = true;
        videoPlaying = false;
        stockReady = false;
        marketShown = false;
        generation++;
        worker = Executors.newSingleThreadExecutor();
        cancellation = new ScreenSaverMarketData.Cancellation();
        // The stored "theme" value (default "clock") is normalised by SaverPolicy.theme before it
        // is compared against the theme names below.
        theme = SaverPolicy.theme(getSharedPreferences("home-saver", MODE_PRIVATE).getString("theme", "clock"));
        scenery = new ImageView(this);
        scenery.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first, so the image sits beneath the clock panel.
        root.addView(scenery, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        clockPanel = new LinearLayout(this); clockPanel.setOrientation(LinearLayout.VERTICAL);
        clockPanel.setPadding(22, 12, 22, 12);
        clockPanel.setBackground(Ui.bg(0x66050A11, 0));
        clock = new TextClock(this); clock.setTextColor(0xFFE4F4FF);
        // The clock theme shows the clock alone, so it gets larger digits than the themes where
        // the clock shares the screen.
        clock.setTextSize(theme.equals("clock") ? 78 : 40);
        clock.setFormat24Hour("HH:mm"); clock.setFormat12Hour("h:mm a");
        clockPanel.addView(clock);
        detail = Ui.text(this, "", 16); clockPanel.addView(detail);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(clockPanel, params);
        moveClock();
        // Theme dispatch: any theme other than the named ones and "clock" is passed to the gallery
        // as its name, and "clock" adds nothing further.
        if (theme.equals("currencies") || theme.equals("crypto")) market();
        else if (theme.equals("stocks") || theme.equals("youtube")) web();
        else if (theme.equals("weather")) weather();
        else if (!theme.equals("clock")) loadScenes();
        // The index equals the current child count, so the wordmark goes above every view added so
        // far.
        MediaWordmark.attach(root, root.getChildCount());
        shiftPixels();
    }

    /**
     * Re-posts itself every 60 seconds while active. The random translation ranges from -12 to +12
     * dp: nextInt(25) returns 0..24, so 0 gives -12 and 24 gives +12.
     */
    private void moveClock() {
        if (!active) return;
        int inset = Ui.dp(this, 36);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) clockPanel.getLayoutParams();
        params.gravity = theme.equals("clock") ? Gravity.CENTER : Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(inset, inset, inset, inset);
        clockPanel.setLayoutParams(params);
        clockPanel.setTranslationX(Ui.dp(this, random.nextInt(25) - 12));
        clockPanel.setTranslationY(Ui.dp(this, random.nextInt(25) - 12));
        // Currency, crypto and weather themes use the detail line for their own data, so only the
        // other themes show the date there.
        if (!theme.equals("currencies") && !theme.equals("crypto") && !theme.equals("weather"))
            detail.setText(DateFormat.getDateInstance(DateFormat.FULL).format(new Date()));
        main.postDelayed(this::moveClock, 60000);
    }

    /**
     * Reads the preference on every tick, so toggling it takes effect within a minute. When
     * disabled, it cancels the animation and restores the neutral translation and scale.
     */
    private void shiftPixels() {
        if (!active) return;
        boolean enabled = getSharedPreferences("home-saver", MODE_PRIVATE).getBoolean("oled-shift", true);
        if (enabled) {
            // Small cyclic offsets against OLED burn-in
            int[][] offsets = {{0,0},{2,0},{2,2},{0,2},{-2,2},{-2,0},{-2,-2},{0,-2},{2,-2}};
            // The step cycles through the nine offsets; for example, step 9 returns to {0,0}.
            int[] offset = offsets[shiftStep++ % offsets.length];
            root.setScaleX(1.01f);
            root.setScaleY(1.01f);
            root.animate().translationX(offset[0]).translationY(offset[1]).setDuration(1200).start();
        } else {
            root.animate().cancel();
            root.setTranslationX(0); root.setTranslationY(0);
            root.setScaleX(1); root.setScaleY(1);
        }
        main.postDelayed(this::shiftPixels, 60000);
    }

    /**
     * The callback ignores updates after stop. It shows a prompt when no city "name" is saved.
     * Otherwise it shows the city, then the temperature or a dash when there is no state, plus a
     * clock mark when WeatherPolicy.stale judges the fetch time old.
     */
    private void weather() {
        weather = new WeatherRepository(this, () -> {
            if (!active) return;
            if (weatherBackdrop != null) weatherBackdrop.update();
            WeatherState state=weather.state(); String name=weather.prefs.getString("name","");
            detail.setText(name.isEmpty()?localize("Choose a city in Home weather settings","Виберіть місто в погоді Home","Выберите город в погоде Home")
                    :name+(state==null?" · —":" · "+WeatherPolicy.temperature(state.temperature,weather.prefs.getBoolean("fahrenheit",false))+"°")+
                    (WeatherPolicy.stale(System.currentTimeMillis(),weather.fetched)?" · ◷":"")); }, true);
        // The backdrop takes the repository, so the repository must exist first; index 0 places
        // the backdrop under the clock panel in place of the hidden image.
        weatherBackdrop=new WeatherBackdrop(this,new HomeStore(this),weather,true);
        root.addView(weatherBackdrop,0,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); scenery.setVisibility(View.GONE);
        weather.start(); weatherBackdrop.resume();
    }

    /**
     * The token is captured on the main thread before queuing. A failing gallery lookup is logged
     * and treated as an empty list, which leaves the clock with a notice.
     */
    private void loadScenes() {
        int token = generation;
        worker.execute(() -> {
            List<SaverGallery.Scene> loaded = new ArrayList<>();
            try { loaded.addAll(SaverGallery.available(this, theme)); }
            catch (Exception error) { Log.w("HomeDream", "Gallery unavailable", error); }
            Collections.shuffle(loaded, random);
            main.post(() -> {
                if (!live(token)) return;
                scenes = loaded; slideIndex = 0;
                if (scenes.isEmpty()) detail.setText(localize("Gallery unavailable · clock mode","Галерея недоступна · годинник","Галерея недоступна · часы"));
                else nextScene();
            });
        });
    }

    /**
     * When the playlist runs out, it is reshuffled, and a swap keeps the last scene from
     * repeating. For example, [A,B,C] ends on C; a reshuffle to [C,A,B] becomes [A,C,B]. Each
     * decode posts the next call, so the slideshow keeps going even when one image fails.
     */
    private void nextScene() {
        if (!active || scenes == null || scenes.isEmpty()) return;
        int token = generation;
        if (slideIndex >= scenes.size()) {
            SaverGallery.Scene boundary = scenes.get(scenes.size() - 1);
            Collections.shuffle(scenes, random);
            if (scenes.size() > 1 && scenes.get(0) == boundary) Collections.swap(scenes, 0, 1);
            slideIndex = 0;
        }
        SaverGallery.Scene scene = scenes.get(slideIndex++);
        int targetWidth = getResources().getDisplayMetrics().widthPixels;
        int targetHeight = getResources().getDisplayMetrics().heightPixels;
        ActivityManager activityManager = getSystemService(ActivityManager.class);
        // Decoding is constrained when there is no ActivityManager, on a low-RAM device, or when
        // the memory class is under 256 MB.
        boolean constrained = activityManager == null || activityManager.isLowRamDevice()
                || activityManager.getMemoryClass() < 256;
        worker.execute(() -> {
            Bitmap next = null;
            try {
                // Bundled scenes are read from the assets folder "screensaver/"; the others come
                // from scene.local.
                ImageDecoder.Source source = scene.bundled
                        ? ImageDecoder.createSource(getAssets(), "screensaver/" + scene.file)
                        : ImageDecoder.createSource(scene.local(this));
                next = ImageDecoder.decodeBitmap(source, (decoder, info, imageSource) -> {
                    // SaverPolicy.decodeSize scales the source dimensions against the screen size,
                    // which was read on the main thread before queuing.
                    int[] size = SaverPolicy.decodeSize(info.getSize().getWidth(), info.getSize().getHeight(),
                            targetWidth, targetHeight, constrained);
                    decoder.setTargetSize(size[0], size[1]);
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
            }
            catch (Exception | OutOfMemoryError error) { Log.w("HomeDream", "Scene decode failed", error); }
            Bitmap decoded = next;
            main.post(() -> {
                // A result from an ended session is recycled because no view will ever hold it.
                if (!live(token)) { if (decoded != null) decoded.recycle(); return; }
                if (decoded != null) {
                    scenery.animate().cancel();
                    scenery.setImageBitmap(decoded); current = decoded;
                    // The fade-in runs only when the "animations" flag in "home-v1" is on.
                    if (getSharedPreferences("home-v1", MODE_PRIVATE).getBoolean("animations", true)) {
                        scenery.setAlpha(0.35f); scenery.animate().alpha(1f).setDuration(900).start();
                    }
                }
                int seconds = getSharedPreferences("home-saver", MODE_PRIVATE).getInt("slide", 60);
                // The stored "slide" value (default 60) is passed through
                // SaverPolicy.slideSeconds, then converted to milliseconds with long arithmetic.
                main.postDelayed(this::nextScene, SaverPolicy.slideSeconds(seconds) * 1000L);
            });
        });
    }

    /**
     * Each successful load re-posts market after the theme's refresh interval. An
     * InterruptedIOException ends the chain without a re-post. The text is the source and status,
     * a blank line, one line per quote with its as-of value, and an update time when
     * fetchedAtMillis is positive.
     */
    private void market() {
        if (!active) return;
        int token = generation;
        ScreenSaverMarketData.Theme marketTheme = theme.equals("crypto") ? ScreenSaverMarketData.Theme.CRYPTO : ScreenSaverMarketData.Theme.CURRENCIES;
        if (!marketShown) detail.setText(localize("Loading quotes…","Завантаження котирувань…","Загрузка котировок…"));
        worker.execute(() -> {
            try {
                MarketSnapshot snapshot = new ScreenSaverMarketData(getCacheDir()).load(marketTheme, cancellation);
                main.post(() -> {
                    if (!live(token)) return;
                    StringBuilder builder = new StringBuilder(snapshot.source).append(" · ").append(snapshot.status(HomeLanguage.language(this))).append('\n');
                    for (MarketSnapshot.Quote quote : snapshot.quotes)
                        builder.append('\n').append(quote.display()).append("  ·  ").append(quote.asOf);
                    if (snapshot.fetchedAtMillis > 0)
                        builder.append("\n\n").append(localize("Updated ","Оновлено ","Обновлено ")).append(DateFormat.getDateTimeInstance().format(new Date(snapshot.fetchedAtMillis)));
                    marketShown = true;
                    detail.setText(builder);
                    main.postDelayed(this::market, ScreenSaverMarketData.refreshInterval(marketTheme));
                });
            } catch (InterruptedIOException ignored) {}
        });
    }

    private void web() {
        // The stock theme needs no video id; only the YouTube theme stops with a prompt and
        // creates no WebView when the parsed id is empty.
        String videoId = SaverPolicy.youtubeId(getSharedPreferences("home-saver", MODE_PRIVATE).getString("youtube", ""));
        if (theme.equals("youtube") && videoId.isEmpty()) {
            detail.setText(localize("Choose a YouTube video in screensaver settings","Виберіть відео YouTube в налаштуваннях заставки","Выберите видео YouTube в настройках заставки"));
            return;
        }
        try {
            // token and created are captured so that callbacks and watchdogs from a replaced or
            // destroyed WebView do nothing, via the live and browser == view checks.
            int token = generation;
            WebView created = new WebView(this); browser = created;
            browser.setBackgroundColor(0xFF050A11); browser.setFocusable(false);
            WebSettings settings = browser.getSettings();
            settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setMediaPlaybackRequiresUserGesture(false);
            browser.setWebViewClient(new WebViewClient() {
                // Blocks main-frame navigation and any non-https subframe navigation
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return request.isForMainFrame() || !"https".equalsIgnoreCase(request.getUrl().getScheme());
                }
                // Returning true reports the renderer crash as handled; the clock fallback happens
                // only if this is still the current browser.
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    if (live(token) && browser == view) webFallback();
                    return true;
                }
                // Only main-frame errors trigger the fallback; failed subresources are ignored.
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (live(token) && browser == view && request.isForMainFrame()) webFallback(); }
                @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The request is cancelled instead of proceeding, then the view falls back to
                    // the clock.
                    handler.cancel(); if (live(token) && browser == view) webFallback(); }
            });
            browser.setWebChromeClient(new WebChromeClient() {
                // The page reports its state through document.title: "tz-stock-ready" marks the
                // stock page as ready, "tz-playing" marks playback, and "tz-error" triggers the
                // clock fallback.
                @Override public void onReceivedTitle(WebView view, String title) {
                    if (!live(token) || browser != view) return;
                    if ("tz-stock-ready".equals(title)) stockReady = true;
                    else if ("tz-playing".equals(title)) videoPlaying = true;
                    else if ("tz-error".equals(title)) webFallback();
                }
            });
            // While web content is shown, the image and the clock are hidden; webFallback brings
            // the clock back.
            root.addView(browser, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            scenery.setVisibility(View.GONE); clockPanel.setVisibility(View.GONE);
            if (theme.equals("stocks")) {
                browser.loadDataWithBaseURL("https://saver.example/", StockScreenSaverHtml.create(HomeLanguage.language(this)), "text/html", "UTF-8", null);
                // Watchdog: if the stock page has not reported ready within 30 seconds, the view
                // falls back to the clock.
                main.postDelayed(() -> { if (live(token) && browser == created && !stockReady) webFallback(); }, 30000);
            } else {
                browser.loadDataWithBaseURL("https://saver.example/", youtubeHtml(videoId), "text/html", "UTF-8", null);
                main.postDelayed(() -> { if (live(token) && browser == created && !videoPlaying) webFallback(); }, 30000);
            }
        } catch (Exception error) { webFallback(); }
    }

    /**
     * The page loads the YouTube IFrame API and mutes the player when it is ready, then starts
     * playback. Setting playlist to the same id makes loop repeat that video. Player state 1 sets
     * the "tz-playing" title.
     */
    private static String youtubeHtml(String videoId) {
        return "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><style>html,body,#player{width:100%;height:100%;margin:0;background:#050a11;overflow:hidden}</style></head><body><div id='player'></div><script src='https://www.youtube.com/iframe_api'></script><script>function onYouTubeIframeAPIReady(){new YT.Player('player',{videoId:'"+videoId+"',playerVars:{autoplay:1,loop:1,playlist:'"+videoId+"',playsinline:1,origin:'https://saver.example'},events:{onReady:function(e){e.target.mute();e.target.playVideo()},onStateChange:function(e){if(e.data===1)document.title='tz-playing'},onError:function(){document.title='tz-error'}}})}</script></body></html>";
    }

    /**
     * Does nothing after stop. The scenery stays hidden, so only the clock and the notice remain.
     */
    private void webFallback() {
        if (!active) return;
        destroyWeb(); clockPanel.setVisibility(View.VISIBLE);
        detail.setText(localize("Online theme unavailable · clock mode","Онлайн-тема недоступна · годинник","Онлайн-тема недоступна · часы"));
    }

    /**
     * browser is nulled before teardown so late callbacks fail their browser == view check. The
     * clients are replaced before destroy. A second call finds null and returns.
     */
    private void destroyWeb() {
        WebView created = browser;
        if (created == null) return;
        browser = null; created.stopLoading(); created.onPause(); root.removeView(created);
        created.setWebChromeClient(null); created.setWebViewClient(new WebViewClient()); created.destroy();
    }

    /**
     * True only while active and only for a token taken in the current session.
     */
    private boolean live(int token) { return active && generation == token; }

    private static byte[] read(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > maximum) throw new IOException("Catalog too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Clearing active and incrementing generation first makes anything already posted, or
     * finishing on the worker, see live as false. shutdownNow interrupts the worker's running
     * task, and removing all views leaves root empty for the next start.
     */
    void stop() {
        active = false; generation++; root.animate().cancel();
        if (weatherBackdrop != null) { weatherBackdrop.close(); weatherBackdrop = null; }
        if (weather != null) { weather.close(); weather = null; }
        main.removeCallbacksAndMessages(null);
        if (cancellation != null) cancellation.cancel();
        if (worker != null) worker.shutdownNow();
        destroyWeb();
        if (scenery != null) { scenery.animate().cancel(); scenery.setImageDrawable(null); }
        current = null; scenes = null;
        if (root != null) root.removeAllViews();
    }
}
