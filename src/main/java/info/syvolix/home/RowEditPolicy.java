/*
 * Holds a copy of a row order while one selected tile is moved. The edit runs from begin until
 * confirm or cancel. reconcile keeps the copy in step with catalogue changes.
 */
package info.syvolix.home;

import java.util.ArrayList;
import java.util.List;

/** Order being edited while a tile is moved. */
final class RowEditPolicy {
    /**
     * Null means no edit is running.
     */
    private List<String> order;
    private String selected = "";

    void begin(String selected, List<String> order) {
        this.selected = selected;
        this.order = new ArrayList<>(order);
        // The selection is appended when absent, so move always finds it.
        if (!this.order.contains(selected)) this.order.add(selected);
    }

    boolean active() { return order != null; }

    /** A copy; empty while no edit runs. */
    List<String> order() { return order == null ? new ArrayList<>() : new ArrayList<>(order); }

    String selected() { return selected; }

    /** Moves the selection by delta places, stopping at either end. */
    void move(int delta) {
        if (order == null) return;
        int from = order.indexOf(selected);
        // The target is clamped to the list. For example, in [a, b, c] with a selected, delta -1
        // leaves it at 0, and delta 5 gives index 2, so [b, c, a].
        int to = Math.max(0, Math.min(order.size() - 1, from + delta));
        // Removing first shrinks the list by one, so the clamped index is still a valid insertion
        // point, at most the end.
        order.add(to, order.remove(from));
    }

    /** Ends the edit and returns the order to save. */
    List<String> confirm() {
        List<String> result = order();
        cancel();
        return result;
    }

    void cancel() {
        order = null;
        selected = "";
    }

    /**
     * Follows catalogue changes: gone components leave, new ones join at the end; the edit ends
     * when the selected component itself is gone.
     */
    void reconcile(List<String> current) {
        if (order == null) return;
        if (!current.contains(selected)) { cancel(); return; }
        // complete keeps the edited order for components still present and appends new ones.
        order = OrderPolicy.complete(order, current);
    }
}
