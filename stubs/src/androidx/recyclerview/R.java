// Stands in for the R class that an Android build generates for androidx.recyclerview's resources
// (the Maven build merges only the library's classes): no default style, no fast-scroll resources,
// and the styleable of the attributes a RecyclerView reads, only the platform's resolving.
package androidx.recyclerview;

public final class R {
    public static final class attr {
        public static int recyclerViewStyle = 0;
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0;
        public static int fastscroll_margin = 0;
        public static int fastscroll_minimum_range = 0;
    }

    public static final class styleable {
        public static int[] RecyclerView = {android.R.attr.orientation, android.R.attr.clipToPadding,
                android.R.attr.descendantFocusability, 0x7f7e0000, 0x7f7e0001, 0x7f7e0002, 0x7f7e0003,
                0x7f7e0004, 0x7f7e0005, 0x7f7e0006, 0x7f7e0007, 0x7f7e0008, 0x7f7e0009};
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
