/*
 * Shows the home-screen backdrop. It picks one bitmap source and decodes it off the main thread: a
 * gallery-rotation scene, a video-wallpaper still, an imported custom file, or a bundled preset
 * asset. apply() reads the settings from the store and builds a request key, so an unchanged
 * choice skips decoding. It also bumps a generation counter, so only the newest decode reaches the
 * ImageView and superseded bitmaps are recycled. resume() and pause() start and stop the timed
 * rotation callback on the activity handler, and close() ends all further work.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BackdropController {
    /**
     * A single worker runs decodes one at a time, in the order apply() submits them.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final MainActivity activity;
    private final ImageView image;
    private final View dim;
    private final HomeStore store;
    /**
     * Key of the last accepted request. It is cleared in weather mode so that the next normal
     * apply() decodes again.
     */
    private String requested = "";
    /**
     * Bumped by each accepted request, by weather mode and by close(). A finished decode compares
     * its captured token against this value and drops its bitmap on mismatch.
     */
    private int generation;
    private boolean resumed;
    private boolean closed;
    /**
     * Kept as one instance so removeCallbacks cancels exactly the callback that postDelayed
     * scheduled.
     */
    private final Runnable rotate = this::apply;
    BackdropController(MainActivity activity, ImageView image, View dim, HomeStore store) {
        this.activity=activity; this.image=image; this.dim=dim; this.store=store;
    }
    void apply() {
        if (closed) return;
        // Drops any pending rotation so that at most one timer is queued; it is rescheduled below
        // when needed.
        activity.handler.removeCallbacks(rotate);
        image.setScaleType(store.bool("fit",false) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        // Maps a 0–100 percent to alpha 0–255 by multiplying before dividing; the default 40 gives
        // 40*255/100 = 102.
        dim.setBackgroundColor(Color.argb(store.number("dim",40)*255/100,0,0,0));
        if (store.bool("weather-wallpaper",false)) {
            // The weather wallpaper owns the backdrop. The image is cleared and the generation
            // bump makes any in-flight decode discard its result.
            generation++; requested = ""; image.setImageDrawable(null); return;
        }
        WallpaperImporter importer=new WallpaperImporter(activity);
        String selected = store.text("wallpaper-preset", "aurora");
        // Any other stored preset name falls back to aurora.
        String preset = selected.equals("facets") || selected.equals("orbit") ? selected : "aurora";
        boolean custom = importer.file().exists();
        // Including the file's modification time and length makes a replaced custom file produce a
        // new key, which forces a fresh decode.
        String requestKey = custom ? "custom:" + importer.file().lastModified() + ":" +
                importer.file().length() : preset;
        String video = VideoWallpaperPolicy.mode(store.text("video-wallpaper", "off"));
        boolean videoRequested = !video.equals("off") && !video.equals("custom");
        // The gallery rotation is considered only when video is off; the parse may yield null.
        WallpaperRotation rotation = video.equals("off")
                ? WallpaperRotation.parse(store.text("wallpaper-gallery", "")) : null;
        long now = System.currentTimeMillis();
        if (rotation != null) {
            long revision = activity.getSharedPreferences("home-saver", Context.MODE_PRIVATE)
                    .getLong("gallery-revision", 0);
            // The key carries the current time slot and the gallery revision, so a new slot or a
            // changed gallery forces a reload.
            requestKey = rotation.encode() + ":" + rotation.slot(now) + ":" + revision;
            // The next slot change is scheduled only while resumed and only when a rotation
            // interval is set.
            if (resumed && rotation.minutes > 0)
                activity.handler.postDelayed(rotate, rotation.nextDelay(now));
        }
        if (videoRequested) requestKey = "video:" + video;
        // The same key as the last accepted request leaves the displayed bitmap as it is.
        if (requestKey.equals(requested)) return;
        requested=requestKey; int token=++generation;
        decoder.execute(() -> {
            Bitmap bitmap=null;
            if (rotation != null) try {
                List<SaverGallery.Scene> photos = SaverGallery.available(activity, rotation.theme);
                // base is the position of the saved file among the available photos, or 0 when the
                // file is absent. index() then offsets from it for the current time.
                int base = 0; for (int j = 0; j < photos.size(); j++)
                    if (photos.get(j).file.equals(rotation.file)) { base = j; break; }
                if (!photos.isEmpty()) {
                    DisplayMetrics display =
                            activity.getResources().getDisplayMetrics();
                    bitmap = WallpaperGalleryImage.decode(activity,
                            photos.get(rotation.index(base, photos.size(), now)),
                            display.widthPixels, display.heightPixels);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.w("TZWallpaper", "Gallery image unavailable", e);
            }
            if (videoRequested) try { bitmap=loadPreset("video-wallpapers/" + video + ".jpg"); }
                catch (Exception ignored) {}
            // The custom file is used only when the earlier sources produced nothing.
            if (bitmap == null && custom) bitmap = importer.load();
            // The preset asset is the last resort. If it also fails, the result is null and
            // nothing is shown.
            if (bitmap == null) try { bitmap=loadPreset("wallpapers/" + preset + ".png"); }
                catch (Exception ignored) {}
            Bitmap result=bitmap; activity.handler.post(() -> {
                // Bitmaps that arrive after close(), that were superseded by a newer request, or
                // that are null are never displayed. Non-null ones are recycled to release their
                // memory at once.
                if (closed || token != generation || result == null) {
                    if (result != null) result.recycle(); return;
                }
                image.setImageBitmap(result);
            });
        });
    }
    /**
     * Decodes in two passes: first bounds only, then the full image with an inSampleSize from
     * WeatherPhotoPolicy.sample against the display size. The asset is reopened because the first
     * pass consumes the stream.
     */
    Bitmap loadPreset(String path) throws IOException {
        BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true;
        try(InputStream input=activity.getAssets().open(path)){BitmapFactory.decodeStream(input,null,bounds);}
        DisplayMetrics display=activity.getResources().getDisplayMetrics();
        bounds.inSampleSize=WeatherPhotoPolicy.sample(bounds.outWidth,bounds.outHeight,
                display.widthPixels,display.heightPixels); bounds.inJustDecodeBounds=false;
        bounds.inPreferredConfig=Bitmap.Config.ARGB_8888;
        try(InputStream input=activity.getAssets().open(path)){return BitmapFactory.decodeStream(input,null,bounds);}
    }
    /**
     * Rotation timers run only between resume() and pause(); resume() also refreshes the backdrop
     * immediately.
     */
    void resume(){resumed=true; apply();} void pause(){resumed=false; activity.handler.removeCallbacks(rotate);}
    /**
     * The generation bump makes any pending post discard its bitmap. shutdownNow interrupts a
     * running decode and drops queued ones.
     */
    void close(){pause(); closed=true; generation++; decoder.shutdownNow();}
}
