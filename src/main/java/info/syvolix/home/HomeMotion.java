package info.syvolix.home;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

/** Scrolling, row animations and focus motion of the home screen. */
final class HomeMotion {
    private HomeMotion() {}

    static Map<String, Float> captureRows(LinearLayout rows) { throw new UnsupportedOperationException("pending #3"); }

    static void animateRows(LinearLayout rows, Map<String, Float> from) { throw new UnsupportedOperationException("pending #3"); }

    static LinearLayoutManager rowLayout(Context context) { throw new UnsupportedOperationException("pending #3"); }

    static void configure(RecyclerView recycler) { throw new UnsupportedOperationException("pending #3"); }

    static void focus(View view, boolean focused) { throw new UnsupportedOperationException("pending #3"); }

    static boolean enabled(Context context) { throw new UnsupportedOperationException("pending #3"); }

    /** Vertical scroller of the rows. */
    static final class HomeScroll extends ScrollView {
        HomeScroll(Context context) {
            super(context);
            throw new UnsupportedOperationException("pending #3");
        }

        void toTop(boolean animate) { throw new UnsupportedOperationException("pending #3"); }

        void beginRowReorder() { throw new UnsupportedOperationException("pending #3"); }

        void animateRowReorder(LinearLayout rows, Map<String, Float> from, View moved) { throw new UnsupportedOperationException("pending #3"); }
    }
}
