/*
 * Adds a faint wordmark label to a frame, inset from its top start corner.
 */
package info.syvolix.home;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The wordmark shown over the screensaver.
 */
final class MediaWordmark {
    private MediaWordmark() {}

    /**
     * Adds a faint SYVOLIX wordmark to the top left of the frame root at index.
     */
    static void attach(ViewGroup root, int index) {
        TextView mark = Ui.text(root.getContext(), "SYVOLIX", 18);
        mark.setAlpha(0.45f);
        mark.setLetterSpacing(0.3f);
        // The 36 dp margin is applied on all sides, but with WRAP_CONTENT at top start only the
        // top and start margins place it.
        int inset = Ui.dp(root.getContext(), 36);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        params.setMargins(inset, inset, inset, inset);
        // index is the child position, so the label draws above children before it and below those
        // after it.
        root.addView(mark, index, params);
    }
}
