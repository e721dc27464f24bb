/*
 * Chooses the starting favorites: the saved list reconciled against the installed apps, or else up
 * to COUNT installed apps in their given order.
 */
package info.syvolix.home;

import java.util.ArrayList;
import java.util.List;

/** The favorites seeded on first activation. */
final class FavoriteDefaults {
    static final int COUNT = 4;

    private FavoriteDefaults() {}

    /** A saved choice that still names an installed app is kept; otherwise the first apps. */
    static List<String> initial(List<String> saved, List<String> installed) {
        List<String> kept = OrderPolicy.reconcile(saved, installed);
        if (!kept.isEmpty()) return kept;
        // Copied out of the subList view. With 2 installed apps both are taken, and with none the
        // result is empty.
        return new ArrayList<>(installed.subList(0, Math.min(COUNT, installed.size())));
    }
}
