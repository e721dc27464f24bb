package info.syvolix.home;

import java.util.List;

/** Order being edited while a tile is moved. */
final class RowEditPolicy {
    void begin(String selected, List<String> order) { throw new UnsupportedOperationException("pending #3"); }

    boolean active() { throw new UnsupportedOperationException("pending #3"); }

    List<String> order() { throw new UnsupportedOperationException("pending #3"); }

    String selected() { throw new UnsupportedOperationException("pending #3"); }

    void move(int delta) { throw new UnsupportedOperationException("pending #3"); }

    List<String> confirm() { throw new UnsupportedOperationException("pending #3"); }

    void cancel() { throw new UnsupportedOperationException("pending #3"); }

    void reconcile(List<String> current) { throw new UnsupportedOperationException("pending #3"); }
}
