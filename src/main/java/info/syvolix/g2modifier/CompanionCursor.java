package info.syvolix.g2modifier;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The phone's mouse pointer: a small dot in an overlay window that ignores touches. It is taken
 * off the screen before a click, since apps may refuse touches under another app's overlay.
 */
final class CompanionCursor {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final WindowManager windows;
    private View dot;
    private boolean closed;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams(24, 24,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);

    CompanionCursor(Context context) {
        this.context = context;
        windows = context.getSystemService(WindowManager.class);
        params.gravity = Gravity.TOP | Gravity.START;
    }

    void move(int x, int y) {
        main.post(() -> {
            if (closed) return;
            params.x = x;
            params.y = y;
            try {
                if (dot != null) {
                    windows.updateViewLayout(dot, params);
                    return;
                }
                View view = new View(context);
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(0xeeffffff);
                shape.setStroke(3, 0xff101d28);
                view.setBackground(shape);
                windows.addView(view, params);
                dot = view;
            } catch (RuntimeException noOverlay) {
                // Without the overlay permission the phone moves an invisible pointer.
            }
        });
    }

    void hide() {
        main.post(this::remove);
    }

    /** Waits (briefly) until the dot is gone, so the click that follows is not under it. */
    void hideBeforeClick() {
        if (Looper.myLooper() == Looper.getMainLooper()) { remove(); return; }
        CountDownLatch gone = new CountDownLatch(1);
        main.post(() -> { remove(); gone.countDown(); });
        try {
            gone.await(300, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void close() {
        main.post(() -> { closed = true; remove(); });
    }

    private void remove() {
        if (dot == null) return;
        try { windows.removeViewImmediate(dot); } catch (RuntimeException ignored) {}
        dot = null;
    }
}
