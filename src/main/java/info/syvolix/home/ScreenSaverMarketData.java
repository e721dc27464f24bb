/*
 * Fetches currency or crypto quotes over HTTP, parses them into MarketSnapshot quotes, and stores
 * the raw answer with its fetch time in a per-theme cache file. load() returns a live snapshot on
 * success. On failure it re-parses the cached answer, or returns an empty unavailable snapshot. A
 * Cancellation shared with another thread holds the open connection, so that thread can cut a
 * request short. refreshInterval() tells callers how often to reload each theme.
 */
package info.syvolix.home;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Loads currency or crypto quotes for the screensaver, cached in a directory.
 */
final class ScreenSaverMarketData {
    /**
     * The theme picks both the request URL and the parsing branch.
     */
    enum Theme { CURRENCIES, CRYPTO }

    private static final String CURRENCY_URL = "https://api.frankfurter.app/latest?from=USD&to=EUR,GBP,CHF,JPY,CNY,PLN,CAD";
    private static final String CRYPTO_URL = "https://api.coingecko.com/api/v3/simple/price?ids=bitcoin,ethereum,solana,ripple,cardano,dogecoin&vs_currencies=usd&include_24hr_change=true&include_last_updated_at=true";
    /**
     * Pairs of the id used in the crypto request and the symbol shown; their order sets the order
     * of the crypto quotes.
     */
    private static final String[][] COINS = {{"bitcoin", "BTC"}, {"ethereum", "ETH"}, {"solana", "SOL"},
            {"ripple", "XRP"}, {"cardano", "ADA"}, {"dogecoin", "DOGE"}};

    /**
     * cancel() drops the running request at once, which a thread interrupt alone would not do.
     */
    static final class Cancellation {
        /**
         * Both fields are volatile because cancel() runs on a different thread from the fetch.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Cancellation() {}

        /**
         * The flag is set before disconnecting, so the read that fails as a result is seen in
         * load() as a cancellation rather than an ordinary failure.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) open.disconnect();
        }
    }

    private final File cacheDir;

    ScreenSaverMarketData(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * A failed request gives the cached quotes of the last success, or an empty unavailable
     * snapshot; only a cancellation throws.
     */
    MarketSnapshot load(Theme theme, Cancellation cancellation) throws InterruptedIOException {
        // One cache file per theme, such as "saver-quotes-crypto.json".
        File cache = new File(cacheDir, "saver-quotes-" + theme.name().toLowerCase(Locale.ROOT) + ".json");
        String source = theme == Theme.CRYPTO ? "CoinGecko" : "Frankfurter · ECB";
        try {
            String body = fetch(theme == Theme.CRYPTO ? CRYPTO_URL : CURRENCY_URL, cancellation);
            long now = System.currentTimeMillis();
            // The answer is parsed before anything is written, so a body that fails to parse or
            // holds no quotes never replaces the cached one.
            MarketSnapshot live = new MarketSnapshot(source, parse(theme, body), now, MarketSnapshot.LIVE);
            // The cache is written to a ".part" file and then renamed, so a reader never sees a
            // half-written cache. If writing throws, the catch below returns the older cached
            // snapshot instead of this live one.
            File part = new File(cacheDir, cache.getName() + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(new JSONObject().put("fetched", now).put("body", body).toString().getBytes(StandardCharsets.UTF_8));
            }
            // When the rename fails, the partial file is removed and the old cache stays; the live
            // snapshot is still returned.
            if (!part.renameTo(cache)) part.delete();
            return live;
        } catch (Exception error) {
            // After a cancel or a thread interrupt, every failure is rethrown as
            // InterruptedIOException instead of falling back to the cache.
            if (cancellation.cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
            try {
                // The cache holds {"fetched": millis, "body": raw answer}, and the body is parsed
                // again on each fallback.
                JSONObject saved = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
                return new MarketSnapshot(source, parse(theme, saved.getString("body")), saved.getLong("fetched"), MarketSnapshot.CACHED);
            } catch (Exception missing) {
                // A missing or unreadable cache gives no quotes and time 0.
                return new MarketSnapshot(source, new ArrayList<>(), 0, MarketSnapshot.UNAVAILABLE);
            }
        }
    }

    private static List<MarketSnapshot.Quote> parse(Theme theme, String body) throws Exception {
        JSONObject json = new JSONObject(body);
        List<MarketSnapshot.Quote> quotes = new ArrayList<>();
        if (theme == Theme.CURRENCIES) {
            JSONObject rates = json.getJSONObject("rates");
            for (Iterator<String> keys = rates.keys(); keys.hasNext(); ) {
                String currency = keys.next();
                // Each key in "rates" becomes one quote against the answer's base currency. The
                // change is NaN because this answer carries none, and the answer's date serves as
                // the time text.
                quotes.add(new MarketSnapshot.Quote(currency, rates.getDouble(currency), json.getString("base"), Double.NaN, json.getString("date")));
            }
        } else {
            // The formatter is created per call and uses the device's default time zone.
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            for (String[] coin : COINS) {
                JSONObject price = json.optJSONObject(coin[0]);
                // Coins absent from the answer are skipped. last_updated_at is in seconds, hence
                // the ×1000, and a missing 24-hour change becomes NaN.
                if (price != null) quotes.add(new MarketSnapshot.Quote(coin[1], price.getDouble("usd"), "USD",
                        price.optDouble("usd_24h_change"), time.format(new Date(price.getLong("last_updated_at") * 1000))));
            }
        }
        // An answer with no quotes counts as a failure, so load() falls back to the cache.
        if (quotes.isEmpty()) throw new IllegalStateException("No quotes");
        return quotes;
    }

    private static String fetch(String url, Cancellation cancellation) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connection is published before the flag is checked. A cancel that ran earlier is
        // caught by the check, and a later one disconnects this connection.
        cancellation.connection = connection;
        if (cancellation.cancelled) throw new InterruptedIOException("Cancelled");
        // 15 seconds to connect and 20 seconds between reads.
        connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        try (InputStream in = connection.getInputStream()) {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
            while ((read = in.read(buffer)) != -1) {
                // Answers over 256 KiB are rejected before the bytes that would exceed the limit
                // are buffered.
                if (out.size() + read > 256 * 1024) throw new IllegalStateException("Answer too large");
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            // Clearing the reference means a later cancel() does not touch a finished connection.
            cancellation.connection = null;
            connection.disconnect();
        }
    }

    static long refreshInterval(Theme theme) {
        // Crypto quotes reload every 5 minutes; currency rates reload hourly.
        return theme == Theme.CRYPTO ? 5 * 60_000L : 60 * 60_000L;
    }
}
