/*
 * Shows the screensaver full screen by hosting the SaverRenderer's view. The renderer runs between
 * onStart and onStop, and the activity closes when any key or touch is released.
 */
package info.syvolix.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows the screensaver now, through SaverRenderer. Any key or touch closes it.
 */
public final class SaverPreviewActivity extends Activity {
    private SaverRenderer renderer;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the screen on, so the display timeout does not cut the preview short.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky fullscreen with hidden navigation
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // One renderer per activity instance; onStart and onStop below start and stop it each time
        // the activity becomes visible or hidden.
        renderer = new SaverRenderer(this);
        setContentView(renderer.view());
    }

    @Override protected void onStart() { super.onStart(); renderer.start(); }

    /**
     * The renderer is stopped before the superclass handles onStop.
     */
    @Override protected void onStop() { renderer.stop(); super.onStop(); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true for every event, Back included, keeps all input away from the renderer
        // view and from default handling. The activity finishes on the key's release, so the press
        // that closes it goes nowhere else.
        if (event.getAction() == KeyEvent.ACTION_UP) finish();
        return true;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches follow the same rule: all are consumed, and the lift of a finger closes the
        // preview.
        if (event.getAction() == MotionEvent.ACTION_UP) finish();
        return true;
    }
}
