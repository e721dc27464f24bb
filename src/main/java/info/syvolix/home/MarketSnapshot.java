/*
 * Holds one load of quotes with their source, fetch time and state. status gives that state as a
 * label in uk, ru or English. Each Quote formats its price, and its 24 h change when present, as
 * one display line.
 */
package info.syvolix.home;

import java.util.List;
import java.util.Locale;

/**
 * Quotes as loaded at one time, with their source.
 */
final class MarketSnapshot {
    /**
     * State values passed to the constructor and read only by status.
     */
    static final int LIVE = 0, CACHED = 1, UNAVAILABLE = 2;
    String source;
    List<Quote> quotes;
    long fetchedAtMillis;
    private final int state;

    MarketSnapshot(String source, List<Quote> quotes, long fetchedAtMillis, int state) {
        this.source = source; this.quotes = quotes; this.fetchedAtMillis = fetchedAtMillis; this.state = state;
    }

    /**
     * Any language other than uk or ru gets English.
     */
    String status(String language) {
        // Each array is ordered English, Ukrainian, Russian, which matches the indexes on the next
        // line.
        String[] text = state == LIVE ? new String[]{"Live", "Актуально", "Актуально"}
                : state == CACHED ? new String[]{"Offline · last saved quotes", "Офлайн · останні збережені котирування", "Офлайн · последние сохранённые котировки"}
                : new String[]{"Unavailable · no saved quotes", "Недоступно · немає збережених котирувань", "Недоступно · нет сохранённых котировок"};
        return language.equals("uk") ? text[1] : language.equals("ru") ? text[2] : text[0];
    }

    /**
     * change is the 24 h change in percent, or NaN when the source gives none.
     */
    static final class Quote {
        String asOf;
        private final String symbol, unit;
        private final double price, change;

        Quote(String symbol, double price, String unit, double change, String asOf) {
            this.symbol = symbol; this.price = price; this.unit = unit; this.change = change; this.asOf = asOf;
        }

        String display() {
            // Prices under 10 keep four decimals, others two, with grouping. For example, 0.02714
            // gives "0.0271" and 64000 gives "64,000.00".
            String value = String.format(Locale.US, price < 10 ? "%,.4f" : "%,.2f", price);
            // Without a change the quote reads as a rate, for example "1 EUR = 1.0842 USD". With
            // one it reads, for example, "BTC  64,000.00 USD  ▼ 1.23%".
            return Double.isNaN(change) ? "1 " + unit + " = " + value + " " + symbol
                    : symbol + "  " + value + " " + unit + String.format(Locale.US, "  %s %.2f%%", change < 0 ? "▼" : "▲", Math.abs(change));
        }
    }
}
