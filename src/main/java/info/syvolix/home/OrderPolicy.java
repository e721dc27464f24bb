package info.syvolix.home;

import java.util.List;

/** Reconciles saved row orders with the installed components. */
final class OrderPolicy {
    private OrderPolicy() {}

    static List<String> reconcile(List<String> saved, List<String> installed) { throw new UnsupportedOperationException("pending #3"); }

    static List<String> complete(List<String> saved, List<String> installed) { throw new UnsupportedOperationException("pending #3"); }
}
