// Stands for the public keyless quote services: api.frankfurter.app (ECB currency rates, /latest)
// and api.coingecko.com (crypto prices, /api/v3/simple/price), in their JSON formats.
package stubs.saver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.net.StandInHttps;

/** Answers from the rates and prices a test or the start gives; only what the query asks for. */
public final class QuoteServices {
    private QuoteServices() {}

    /** rates: units of each currency per one unit of the base the request names (from=). */
    public static void currencies(StandInHttps web, String date, Map<String, Double> rates) {
        web.route("api.frankfurter.app", "/latest", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            List<String> wanted = Arrays.asList(param(query, "to").split(","));
            // Unlike Frankfurter, amount= is ignored here, so amount stays 1.0, and a missing to=
            // gives no rates rather than all of them.
            StringBuilder json = new StringBuilder("{\"amount\":1.0,\"base\":\"" + param(query, "from") + "\",\"date\":\"" + date + "\",\"rates\":{");
            rates.forEach((currency, rate) -> {
                if (wanted.contains(currency)) json.append(json.charAt(json.length() - 1) == '{' ? "" : ",").append('"').append(currency).append("\":").append(rate);
            });
            StandInHttps.reply(exchange, 200, json.append("}}").toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** prices: coin id to {usd price, 24 h change in percent}, all updated at updatedAt (epoch seconds). */
    public static void crypto(StandInHttps web, long updatedAt, Map<String, double[]> prices) {
        web.route("api.coingecko.com", "/api/v3/simple/price", exchange -> {
            List<String> wanted = Arrays.asList(param(String.valueOf(exchange.getRequestURI().getQuery()), "ids").split(","));
            StringBuilder json = new StringBuilder("{");
            prices.forEach((id, price) -> {
                // This always sends usd, usd_24h_change and last_updated_at, whatever the
                // vs_currencies and include flags say; CoinGecko sends the last two only when the
                // request asks for them.
                if (wanted.contains(id)) json.append(json.length() > 1 ? "," : "").append('"').append(id).append("\":{\"usd\":").append(price[0])
                        .append(",\"usd_24h_change\":").append(price[1]).append(",\"last_updated_at\":").append(updatedAt).append('}');
            });
            StandInHttps.reply(exchange, 200, json.append('}').toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    private static String param(String query, String name) {
        Matcher match = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query);
        return match.find() ? match.group(1) : "";
    }
}
