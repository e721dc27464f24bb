/*
 * Static helpers that animate the home screen's rows and tiles. Rows are tagged views in a
 * vertical LinearLayout inside HomeScroll. A caller captures row tops by tag, changes the rows,
 * then animates each row from its old top. Every animation first checks the system animator
 * duration scale and jumps straight to the end state when it is 0.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/** Scrolling, row animations and focus motion of the home screen. */
final class HomeMotion {
    /**
     * Milliseconds for row slides; focus scaling uses half, 110 ms.
     */
    private static final long DURATION = 220;

    private HomeMotion() {}

    /** The top of every tagged row section, by tag. */
    static Map<String, Float> captureRows(LinearLayout rows) {
        Map<String, Float> tops = new HashMap<>();
        for (int index = 0; index < rows.getChildCount(); index++) {
            View row = rows.getChildAt(index);
            // Rows without a String tag are not recorded, so they never animate.
            if (row.getTag() instanceof String)
                tops.put((String) row.getTag(), row.getY());
        }
        return tops;
    }

    /** After the next layout, slides each row that moved from its captured top to its new one. */
    static void animateRows(LinearLayout rows, Map<String, Float> from) {
        if (!enabled(rows.getContext())) return;
        // Posting defers the loop until after the pending layout, so getTop already returns the
        // new position.
        rows.post(() -> {
            for (int index = 0; index < rows.getChildCount(); index++) {
                View row = rows.getChildAt(index);
                Float top = from.get(row.getTag());
                // A row that was not captured, or did not move, is skipped. The Float is unboxed
                // and compared with the int top.
                if (top == null || top == row.getTop()) continue;
                // Example: captured top 400, new top 600, so the translation is -200. The row is
                // drawn at its old place and then slides down to 0.
                row.setTranslationY(top - row.getTop());
                row.animate().translationY(0).setDuration(DURATION).start();
            }
        });
    }

    static LinearLayoutManager rowLayout(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }

    /** Rows keep a few tiles bound off screen; without motion, moves are not animated. */
    static void configure(RecyclerView recycler) {
        // Eight off-screen tiles stay bound, so short scrolls back do not rebind them.
        recycler.setItemViewCacheSize(8);
        recycler.setFocusable(false);
        // With animations off, a null item animator applies adapter changes without move or fade.
        if (!enabled(recycler.getContext())) recycler.setItemAnimator(null);
    }

    /** A focused tile grows a little. */
    static void focus(View view, boolean focused) {
        float scale = focused ? 1.06f : 1f;
        // Without motion, the scale is set at once, so the tile still shows its focus.
        if (!enabled(view.getContext())) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        } else view.animate().scaleX(scale).scaleY(scale).setDuration(DURATION / 2).start();
    }

    /** False when the system's animator duration scale is off. */
    static boolean enabled(Context context) {
        // A missing setting reads as 1 and counts as enabled.
        return Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    }

    /** Vertical scroller of the rows. */
    static final class HomeScroll extends ScrollView {
        /**
         * Scroll position saved by beginRowReorder; -1 means none is held.
         */
        private int anchor = -1;

        HomeScroll(Context context) {
            super(context);
            setFillViewport(true);
            setVerticalScrollBarEnabled(false);
        }

        void toTop(boolean animate) {
            if (animate && enabled(getContext())) smoothScrollTo(0, 0);
            else scrollTo(0, 0);
        }

        /** Holds the scroll position while rows are moved around. */
        void beginRowReorder() { anchor = getScrollY(); }

        /** Slides the rows into their new places and keeps the moved row in view. */
        void animateRowReorder(LinearLayout rows, Map<String, Float> from, View moved) {
            // Restores the position saved by beginRowReorder. beginRowReorder must run before the
            // rows change, or no position is restored here. The anchor is then cleared so it is
            // used once.
            if (anchor >= 0) scrollTo(0, anchor);
            anchor = -1;
            animateRows(rows, from);
            // Posted so the moved row has its new bounds before it asks to be brought on screen.
            if (moved != null) moved.post(() -> moved.requestRectangleOnScreen(
                    new Rect(0, 0, moved.getWidth(), moved.getHeight()), false));
        }
    }
}
