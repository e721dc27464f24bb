// Stands for the public keyless weather service: current conditions on api.open-meteo.com
// (/v1/forecast) and the city search on geocoding-api.open-meteo.com (/v1/search).
package stubs.weather;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.net.StandInHttps;

/**
 * Answers from the cities a test or the start gives it (the start's through -Dweather.cities,
 * "name,country,latitude,longitude,celsius,code" separated by ';'). The search matches names
 * that start with the query; the forecast answers the city at those coordinates. status other
 * than 200 makes both fail with it.
 */
public final class OpenMeteo {
    private final List<String[]> cities = new CopyOnWriteArrayList<>();
    public volatile int status = 200;

    public static OpenMeteo install(StandInHttps web) {
        OpenMeteo service = new OpenMeteo();
        for (String city : System.getProperty("weather.cities", "").split(";"))
            if (!city.isEmpty()) service.cities.add(city.split(","));
        web.route("geocoding-api.open-meteo.com", "/v1/search", service::search);
        web.route("api.open-meteo.com", "/v1/forecast", service::forecast);
        return service;
    }

    public OpenMeteo city(String name, String country, double latitude, double longitude, double celsius, int code) {
        cities.add(new String[] {name, country, "" + latitude, "" + longitude, "" + celsius, "" + code});
        return this;
    }

    private void search(HttpExchange exchange) throws IOException {
        String name = parameter(exchange, "name").toLowerCase(Locale.ROOT);
        StringBuilder results = new StringBuilder();
        for (String[] city : cities)
            if (!name.isEmpty() && city[0].toLowerCase(Locale.ROOT).startsWith(name))
                results.append(results.length() == 0 ? "" : ",").append("{\"name\":\"").append(city[0])
                        .append("\",\"country\":\"").append(city[1]).append("\",\"latitude\":").append(city[2])
                        .append(",\"longitude\":").append(city[3]).append('}');
        answer(exchange, results.length() == 0 ? "{\"generationtime_ms\":0.1}" : "{\"results\":[" + results + "]}");
    }

    private void forecast(HttpExchange exchange) throws IOException {
        double latitude = Double.parseDouble(parameter(exchange, "latitude"));
        double longitude = Double.parseDouble(parameter(exchange, "longitude"));
        // Only coordinates within 0.01 degrees of a listed city get a forecast, and any other
        // place gets 400; the public service answers for any valid coordinates.
        for (String[] city : cities)
            if (Math.abs(Double.parseDouble(city[2]) - latitude) < 0.01 && Math.abs(Double.parseDouble(city[3]) - longitude) < 0.01) {
                // The current block always carries temperature_2m, weather_code and is_day with a
                // fixed time and is_day of 1, whatever variables the request names; the public
                // service returns the requested variables for the place's actual time.
                answer(exchange, "{\"latitude\":" + latitude + ",\"longitude\":" + longitude + ",\"current\":{\"time\":\"2026-01-01T12:00\","
                        + "\"interval\":900,\"temperature_2m\":" + city[4] + ",\"weather_code\":" + city[5] + ",\"is_day\":1}}");
                return;
            }
        StandInHttps.reply(exchange, 400, "{\"error\":true,\"reason\":\"unknown place\"}".getBytes(StandardCharsets.UTF_8));
    }

    private void answer(HttpExchange exchange, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        StandInHttps.reply(exchange, status, status == 200 ? body.getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return "";
    }
}
