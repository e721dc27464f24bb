/*
 * Merges a saved component order with the installed list, dropping stale entries and appending new
 * ones.
 */
package info.syvolix.home;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Reconciles saved row orders with the installed components. */
final class OrderPolicy {
    private OrderPolicy() {}

    /** The saved components still installed, in saved order, each once. */
    static List<String> reconcile(List<String> saved, List<String> installed) {
        // A LinkedHashSet keeps the first position of each saved component and drops repeats.
        Set<String> present = new LinkedHashSet<>(saved);
        present.retainAll(installed);
        return new ArrayList<>(present);
    }

    /** reconcile, then every other installed component in catalogue order. */
    static List<String> complete(List<String> saved, List<String> installed) {
        Set<String> order = new LinkedHashSet<>(reconcile(saved, installed));
        // Example: saved [b, x, a] and installed [a, b, c] reconcile to [b, a], then complete to
        // [b, a, c].
        order.addAll(installed);
        return new ArrayList<>(order);
    }
}
