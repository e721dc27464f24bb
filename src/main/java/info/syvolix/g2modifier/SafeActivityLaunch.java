package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts an activity for a control panel action and reports a failure (no app for the intent, a
 * missing package, a refused start) as an error Result instead of crashing the panel.
 */
final class SafeActivityLaunch {
    private SafeActivityLaunch() {}

    /**
     * Callable from the worker thread: the start runs on the main thread, and the worker waits
     * up to 5 s for its outcome.
     */
    static LocalAdbShell.Result open(Context context, Intent intent) {
        if (intent == null) return new LocalAdbShell.Result(1, "Application is not installed");
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Looper.myLooper() == Looper.getMainLooper()) return start(context, intent);
        AtomicReference<LocalAdbShell.Result> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            result.set(start(context, intent));
            done.countDown();
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) return new LocalAdbShell.Result(1, "Start not confirmed");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new LocalAdbShell.Result(1, "Interrupted");
        }
        return result.get();
    }

    private static LocalAdbShell.Result start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return new LocalAdbShell.Result(0, "");
        } catch (RuntimeException error) {
            String message = error.getMessage();
            return new LocalAdbShell.Result(1, message == null ? error.getClass().getSimpleName() : message);
        }
    }
}
