/*
 * Makes left and right D-pad navigation in this list move exactly one adapter position. When the
 * neighbour is not laid out, it is scrolled into view first. Up and down use the default focus
 * search.
 */
package info.syvolix.home;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

final class ChannelRecyclerView extends RecyclerView {
    ChannelRecyclerView(Context context) { super(context); }

    @Override public View focusSearch(View focused, int direction) {
        if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT)
            return super.focusSearch(focused, direction);
        View item = findContainingItemView(focused);
        // Returning the focused view keeps focus in place when it cannot be mapped to an adapter
        // item.
        if (item == null || getAdapter() == null) return focused;
        int position = getChildAdapterPosition(item);
        if (position == NO_POSITION || getLayoutManager() == null) return focused;
        int target = position + (direction == View.FOCUS_RIGHT ? 1 : -1);
        // At the first or last item, focus stays put rather than leaving the row sideways.
        if (target < 0 || target >= getAdapter().getItemCount()) return focused;
        View next = getLayoutManager().findViewByPosition(target);
        if (next != null) return next;

        // The neighbor is not laid out yet: scroll by one item width and look again.
        stopScroll();
        // At least one pixel, so that even a zero-width item causes some scroll.
        int distance = Math.max(1, getLayoutManager().getDecoratedMeasuredWidth(item));
        scrollBy(direction == View.FOCUS_RIGHT ? distance : -distance, 0);
        next = getLayoutManager().findViewByPosition(target);
        // If one item width still did not lay the target out, focus stays where it was.
        return next == null ? focused : next;
    }
}
