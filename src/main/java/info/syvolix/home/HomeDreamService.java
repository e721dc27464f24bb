/*
 * Runs SaverRenderer as the system screensaver. The renderer and its view are built when the
 * window attaches, started when dreaming starts, and stopped when dreaming stops and again when
 * the window detaches.
 */
package info.syvolix.home;

import android.service.dreams.DreamService;

/**
 * The system screensaver, drawn by SaverRenderer.
 */
public final class HomeDreamService extends DreamService {
    private SaverRenderer renderer;

    /**
     * Not interactive: the first key or touch ends the dream.
     */
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false); setFullscreen(true); setScreenBright(true);
        renderer = new SaverRenderer(this);
        setContentView(renderer.view());
    }

    @Override public void onDreamingStarted() {
        super.onDreamingStarted();
        renderer.start();
    }

    @Override public void onDreamingStopped() {
        renderer.stop();
        super.onDreamingStopped();
    }

    @Override public void onDetachedFromWindow() {
        // renderer is still null if the window detaches before onAttachedToWindow built it. When
        // dreaming ran, this is a second stop after onDreamingStopped.
        if (renderer != null) renderer.stop();
        super.onDetachedFromWindow();
    }
}
