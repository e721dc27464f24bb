/*
 * Draws a full-screen backdrop for the current weather, either a bundled photo of the condition or
 * a painted sky. update() reads the repository state and the saver's "weather-style" preference.
 * When the wanted photo changes, it queues a decode on a single background thread and posts the
 * result back to the main thread. onDraw then center-crops the photo, or paints a gradient sky
 * with a sun or moon, clouds and rain or snow for the condition. close() stops the decoder, and
 * every later update or late decode result is ignored once it has been called.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A backdrop that follows the current weather. The saver's "weather-style" picks between a
 * painted sky (material) and a photo of the condition (assets/weather/<kind>.png).
 */
final class WeatherBackdrop extends View {
    private final WeatherRepository weather;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs decodes one at a time in the order requested.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private String kind = "";
    private boolean day = true;
    /**
     * "" means the painted sky. Comparing against it avoids decoding the same photo again on each
     * update.
     */
    private String photoKey = "";
    /** The loaded photo; null paints the sky. */
    Bitmap photo;
    private boolean closed;

    WeatherBackdrop(Context context, HomeStore store, WeatherRepository weather, boolean saver) {
        super(context);
        this.weather = weather;
    }

    /** Follows the repository's state and the chosen style. */
    void update() {
        if (closed) return;
        WeatherState state = weather.state();
        // With no state yet, a daytime cloudy sky is drawn.
        kind = state == null ? "clouds" : state.kind();
        day = state == null || state.day;
        // Only the value "photo" selects a photo, taken from assets/weather/<kind>.png; any other
        // value paints the sky.
        String key = getContext().getSharedPreferences("home-saver", Context.MODE_PRIVATE)
                .getString("weather-style", "material").equals("photo") ? "weather/" + kind + ".png" : "";
        if (!key.equals(photoKey)) {
            photoKey = key;
            // The old photo is dropped at once, so the painted sky shows until the new decode
            // arrives.
            photo = null;
            if (!key.isEmpty()) {
                // The display size is read on the main thread, before the work is handed to the
                // decoder.
                DisplayMetrics display = getResources().getDisplayMetrics();
                decoder.execute(() -> {
                    Bitmap decoded = null;
                    try {
                        decoded = WallpaperGalleryImage.decode(() -> getContext().getAssets().open(key),
                                display.widthPixels, display.heightPixels);
                    } catch (Exception | OutOfMemoryError failed) {
                        Log.w("TZWeather", "Weather photo unavailable", failed);
                    }
                    Bitmap result = decoded;
                    // The result is applied only if the view is still open and the same photo is
                    // still wanted, so a decode that finishes after a change or after close() is
                    // dropped.
                    main.post(() -> { if (!closed && key.equals(photoKey)) { photo = result; invalidate(); } });
                });
            }
        }
        // Redraws even when the photo is unchanged, since kind and day feed the painted sky.
        invalidate();
    }

    void resume() {
        update();
    }

    @Override protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        if (photo != null) {
            // The larger ratio covers the view, and the translation centers the overflow. A
            // 1000×500 photo in 1920×1080 scales by max(1.92, 2.16) = 2.16 to 2160×1080, shifted
            // 120 px to the left.
            float scale = Math.max(width / (float) photo.getWidth(), height / (float) photo.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - photo.getWidth() * scale) / 2, (height - photo.getHeight() * scale) / 2);
            canvas.drawBitmap(photo, matrix, paint);
            return;
        }
        // A storm always uses the night colours, even by day.
        boolean bright = day && !kind.equals("storm");
        int top = bright ? (kind.equals("clear") ? 0xFF2F7FD8 : 0xFF5C6F86) : 0xFF0B1530;
        int bottom = bright ? (kind.equals("clear") ? 0xFF9ED0F5 : 0xFFA9B4C2) : 0xFF27324F;
        paint.setShader(new LinearGradient(0, 0, 0, height, top, bottom, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        // One tenth of the shorter side sizes the sun, clouds, stroke width and drops.
        float unit = Math.min(width, height) / 10f;
        // A clear sky draws only the sun, or a pale moon at night, with no clouds.
        if (kind.equals("clear")) {
            paint.setColor(day ? 0xFFFFD54F : 0xFFE8EAF6);
            canvas.drawCircle(width * .78f, height * .25f, unit * 1.4f, paint);
            return;
        }
        // Every other kind gets three clouds, which are dark for a storm and light otherwise.
        paint.setColor(kind.equals("storm") ? 0xCC37474F : 0xCCECEFF1);
        for (int cloud = 0; cloud < 3; cloud++)
            canvas.drawOval(width * (.15f + cloud * .25f), height * .18f, width * (.15f + cloud * .25f) + unit * 4,
                    height * .18f + unit * 1.6f, paint);
        if (kind.equals("rain") || kind.equals("snow") || kind.equals("storm")) {
            paint.setColor(kind.equals("snow") ? 0xEEFFFFFF : 0xAA90CAF9);
            paint.setStrokeWidth(unit / 12);
            // The 40 drops follow a fixed pattern. For drop 3, x is (111 mod 100) = 11% of the
            // width, and y is 0.35 + (159 mod 60) / 100 = 74% of the height. Snow is drawn as
            // dots; rain and storm as slanted strokes.
            for (int drop = 0; drop < 40; drop++) {
                float x = width * ((drop * 37 % 100) / 100f), y = height * (.35f + (drop * 53 % 60) / 100f);
                if (kind.equals("snow")) canvas.drawCircle(x, y, unit / 8, paint);
                else canvas.drawLine(x, y, x - unit / 5, y + unit / 2, paint);
            }
        }
    }

    void close() {
        // The closed flag stops later updates and late decode results. shutdownNow drops queued
        // decodes and interrupts the running one.
        closed = true;
        photo = null;
        decoder.shutdownNow();
    }
}
