/*
 * Builds simple menu screens for activities. show replaces the content with a scrolling, padded
 * title above an empty column, which row fills with focusable buttons. shell runs a command on a
 * new thread and hands its result back on the main thread. open starts another screen and finishes
 * this one only when the launch worked.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

/** The overlay's menu screens: a title over a column of focusable rows, and their ADB calls. */
final class ListScreen {
    private ListScreen() {}

    /** Shows the screen and returns the column below the title. */
    static LinearLayout show(Activity activity, CharSequence title) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(ColorScheme.panel(activity));
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // This converts 32 dp to pixels, so at density 2.0 the padding is 64 px.
        int pad = Math.round(32 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.addView(text(activity, title, 24));
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows);
        scroll.addView(root);
        activity.setContentView(scroll);
        return rows;
    }

    static TextView text(Activity activity, CharSequence value, int sp) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(Color.WHITE);
        return text;
    }

    static Button row(LinearLayout rows, CharSequence label, Runnable click) {
        Button button = new Button(rows.getContext());
        button.setText(label);
        // Labels keep their given case instead of the button's default capitals.
        button.setAllCaps(false);
        // Rows must be focusable to take key focus.
        button.setFocusable(true);
        button.setOnClickListener(view -> click.run());
        rows.addView(button);
        return button;
    }

    /** Runs command over local ADB off the main thread; a failure toasts, success goes to done. */
    static void shell(Activity activity, String command, Consumer<String> done) {
        // Each call gets its own thread, so two quick commands may finish in either order.
        new Thread(() -> {
            LocalAdbShell.Result result = RtG2Actions.shell(activity, command);
            // Both done and toast run on the main thread, where views and toasts must be used.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result.ok()) done.accept(result.output);
                else toast(activity, result.output);
            });
        }, "list-screen-adb").start();
    }

    /** Opens intent's screen and closes this one; a screen that cannot open toasts why. */
    static void open(Activity activity, android.content.Intent intent) {
        LocalAdbShell.Result result = SafeActivityLaunch.open(activity, intent);
        if (result.ok()) activity.finish();
        else toast(activity, result.output);
    }

    static void toast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
