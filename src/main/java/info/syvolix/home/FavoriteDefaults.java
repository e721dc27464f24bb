package info.syvolix.home;

import java.util.List;

/** The favorites seeded on first activation. */
final class FavoriteDefaults {
    private FavoriteDefaults() {}

    static List<String> initial(List<String> saved, List<String> installed) { throw new UnsupportedOperationException("pending #3"); }
}
