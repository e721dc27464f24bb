package info.syvolix.home;

/**
 * The page of the stocks screensaver theme.
 */
final class StockScreenSaverHtml {
    private StockScreenSaverHtml() {}

    static String create(String language) {
        throw new UnsupportedOperationException("pending #6");
    }
}
