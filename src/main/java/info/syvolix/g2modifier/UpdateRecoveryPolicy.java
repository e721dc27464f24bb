/*
 * Decides which key-service components are kept in an enabled-component list, a colon-separated
 * string of package/class names. capture extracts the Home and Vision entries from a list, and
 * merge folds them back into a later list. canonical lets short class names compare equal to their
 * full form. ready is a separate check over version values and a start time.
 */
package info.syvolix.g2modifier;

import java.util.LinkedHashMap;

final class UpdateRecoveryPolicy {
    static final String HOME =
            "info.syvolix.home/"
                    + "info.syvolix.g2modifier.RemoteKeysService";
    static final String VISION =
            "info.syvolix.g2svision/"
                    + "info.syvolix.g2svision.MoviePanelKeysService";

    /** Keeps only the Home and Vision key services, and only when the flag is set. */
    static String capture(final String enabled, final boolean gesture) {
        // Without the gesture flag nothing is captured, whatever the list holds.
        if (!gesture) return "";
        final LinkedHashMap<String, String> keep = new LinkedHashMap<>();
        // Null becomes an empty list. Keys are canonical forms, so a repeated component appears
        // once, in first-seen order.
        for (String item : (enabled == null ? "" : enabled).split(":")) {
            final String component = canonical(item);
            if (HOME.equals(component)
                    || VISION.equals(component)) {
                keep.put(component, component);
            }
        }
        return String.join(":", keep.values());
    }

    /** Merges the entries without the Home update rule. */
    static String merge(final String current, final String captured) {
        return merge(current, captured, false);
    }

    /**
     * Entries from the current list win; captured Home and Vision entries are
     * appended when missing. For a Home update with Home present, Vision is dropped.
     */
    static String merge(final String current, final String captured,
                        final boolean homeUpdate) {
        final LinkedHashMap<String, String> keep = new LinkedHashMap<>();
        // Current entries keep their original spelling as values but are keyed canonically. A
        // later duplicate overwrites the value while keeping the first position.
        for (String item : (current == null ? "" : current).split(":")) {
            if (!item.isEmpty()) keep.put(canonical(item), item);
        }
        // Passing captured back through capture with the flag forced on means only its Home and
        // Vision entries can be added.
        for (String item : capture(captured, true).split(":")) {
            if (!item.isEmpty()) keep.putIfAbsent(canonical(item), item);
        }
        if (homeUpdate && keep.containsKey(HOME)) {
            keep.remove(VISION);
        }
        return String.join(":", keep.values());
    }

    /**
     * Expands a short class name after the slash: for example,
     * info.syvolix.g2svision/.MoviePanelKeysService becomes exactly VISION. A string with no
     * slash, or with the slash first, is returned unchanged.
     */
    private static String canonical(final String component) {
        final int slash = component.indexOf('/');
        if (slash > 0 && component.startsWith(".", slash + 1)) {
            return component.substring(0, slash + 1)
                    + component.substring(0, slash)
                    + component.substring(slash + 1);
        }
        return component;
    }

    static boolean ready(final long before, final long current,
                         final long sentinel, final long startedAt,
                         final long now) {
        // All conditions must hold: current rose above before, the sentinel equals current,
        // startedAt is positive, and now lies at or after startedAt but within one hour (3,600,000
        // ms). With startedAt 1,000, now 3,601,000 passes and 3,601,001 fails.
        return current > before && sentinel == current
                && startedAt > 0 && now >= startedAt
                && now - startedAt <= 3_600_000L;
    }
}
