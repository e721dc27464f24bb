/*
 * Owns the video and weather layers of the home background and keeps them in step with the stored
 * wallpaper settings. resume, pause and close flip the resumed flag and call apply. apply picks a
 * video source and creates or tears down the weather repository and view. Imports copy a picked
 * file on one background thread, then post a settings write whose save() runs apply again on the
 * main thread.
 */
package info.syvolix.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The video and weather wallpapers, placed between the image BackdropController paints (root
 * index 0) and its dim overlay. Settings write through save(), which re-applies all of them.
 */
final class HomeBackdrop {
    static final String VIDEO_URL = "https://downloads.example/home/video-wallpapers/";
    private final MainActivity activity;
    private final HomeStore store;
    private final VideoView video;
    private final FrameLayout weatherLayer;
    private final BackdropController controller;
    private final WallpaperImporter importer;
    /**
     * A single thread, so imports run one after another and never write the same target at once.
     */
    private final ExecutorService copier = Executors.newSingleThreadExecutor();
    private WeatherRepository weather;
    private WeatherBackdrop weatherBackdrop;
    /**
     * The source now playing, where empty means stopped; comparing against it keeps apply from
     * restarting playback.
     */
    private String playing = "";
    private boolean resumed;

    HomeBackdrop(MainActivity activity, BackdropController controller) {
        this.activity = activity;
        this.controller = controller;
        store = activity.store;
        video = new VideoView(activity);
        weatherLayer = new FrameLayout(activity);
        // Inserted at 1 and 2 after HomeContent put the image at 0 and the dim at 1, which pushes
        // the dim layer above both.
        activity.root.addView(video, 1, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.root.addView(weatherLayer, 2, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // VideoView takes focus by default; the rows keep it.
        video.setFocusable(false);
        video.setVisibility(View.GONE);
        // Looping and muted, so the video plays as a silent backdrop.
        video.setOnPreparedListener(player -> { player.setLooping(true); player.setVolume(0, 0); });
        // An unplayable video leaves its still (or the image) showing.
        video.setOnErrorListener((player, what, extra) -> { video.setVisibility(View.GONE); return true; });
        importer = new WallpaperImporter(activity);
    }

    void resume() {
        resumed = true;
        controller.resume();
        apply();
    }

    void pause() {
        resumed = false;
        controller.pause();
        apply();
    }

    /** Shows what the store asks for; playback and weather run only while Home is resumed. */
    void apply() {
        controller.apply();
        String mode = VideoWallpaperPolicy.mode(store.text("video-wallpaper", "off"));
        boolean weatherShown = resumed && store.bool("weather-wallpaper", false);
        // Empty while paused, while weather shows, or with mode off. Otherwise it is the imported
        // file's URI for custom, or the download base plus the mode and ".mp4".
        String source = !resumed || weatherShown || mode.equals("off") ? ""
                : mode.equals("custom") ? Uri.fromFile(importer.video()).toString() : VIDEO_URL + mode + ".mp4";
        // Only a changed source stops and restarts the player, so repeated apply calls leave a
        // running video alone.
        if (!source.equals(playing)) {
            playing = source;
            video.stopPlayback();
            video.setVisibility(source.isEmpty() ? View.GONE : View.VISIBLE);
            if (!source.isEmpty()) { video.setVideoURI(Uri.parse(source)); video.start(); }
        }
        // Acts only when the wanted state differs from the built one, so weather is created or
        // torn down once per switch.
        if (weatherShown == (weather != null)) return;
        if (weatherShown) {
            // The callback reads weatherBackdrop, which is assigned on the next line. start()
            // comes last, so updates arrive only once both objects exist.
            weather = new WeatherRepository(activity, () -> weatherBackdrop.update(), false);
            weatherBackdrop = new WeatherBackdrop(activity, store, weather, false);
            weatherLayer.addView(weatherBackdrop, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            weather.start();
        } else {
            // The view leaves the layer before it and the repository are closed, and the fields
            // are cleared so the next switch builds fresh ones.
            weatherLayer.removeAllViews();
            weatherBackdrop.close();
            weather.close();
            weather = null;
            weatherBackdrop = null;
        }
    }

    /** Request 12: the picked image becomes the wallpaper in place of gallery, video and weather. */
    void importImage(Uri uri) {
        copy(uri, importer.file(), () -> save(reset()));
    }

    /** Request 14: the picked video plays as "custom". */
    void importVideo(Uri uri) {
        copy(uri, importer.video(), () -> save(reset().putString("video-wallpaper", "custom")));
    }

    /** A preset replaces the custom image and every other mode. */
    void preset(String name) {
        importer.file().delete();
        save(reset().putString("wallpaper-preset", name));
    }

    /** An edit of the store that drops the gallery, video and weather modes. */
    SharedPreferences.Editor reset() {
        // Callers chain further puts onto this editor, then pass it to save. Fit, dim and preset
        // survive a reset.
        return edit().remove("wallpaper-gallery").remove("video-wallpaper").remove("weather-wallpaper");
    }

    SharedPreferences.Editor edit() {
        return activity.getSharedPreferences("home-v1", Context.MODE_PRIVATE).edit();
    }

    void save(SharedPreferences.Editor editor) {
        // The editor's apply() updates the in-memory preferences at once and writes the file
        // later, so it runs before apply() here.
        editor.apply();
        apply();
    }

    private void copy(Uri uri, File target, Runnable done) {
        // Copying runs off the main thread. Both the success callback and the failure toast are
        // posted back to the main handler.
        copier.execute(() -> {
            try {
                importer.copy(uri, target);
                activity.handler.post(done);
            } catch (IOException | SecurityException failed) {
                Log.w("TZWallpaper", "Import failed", failed);
                activity.handler.post(() -> Toast.makeText(activity, R.string.wallpaper_import_failed,
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    void close() {
        // Clearing resumed first lets apply stop the video and close any weather before the
        // controller closes. shutdownNow then interrupts a copy that is still running.
        resumed = false;
        apply();
        controller.close();
        copier.shutdownNow();
    }
}
