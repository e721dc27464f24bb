// Stands for the screensaver gallery on the app's download host: catalog.json (each file's path,
// size and SHA-256) and the files under https://downloads.example/home/screensaver/.
package stubs.saver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.net.StandInHttps;

/**
 * The catalogue lists what file() was given, in that order; serve() can then answer other bytes for a path
 * (a damaged or cut file) while the catalogue keeps the listed size and hash.
 */
public final class GalleryHost {
    private final Map<String, byte[]> listed = Collections.synchronizedMap(new LinkedHashMap<>()), served = new ConcurrentHashMap<>();

    public GalleryHost(StandInHttps web) {
        web.route("downloads.example", "/home/screensaver/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/home/screensaver/".length());
            byte[] body = path.equals("catalog.json") ? catalogue() : served.get(path);
            StandInHttps.reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
        });
    }

    public GalleryHost file(String path, byte[] bytes) {
        listed.put(path, bytes);
        served.put(path, bytes);
        return this;
    }

    public GalleryHost serve(String path, byte[] bytes) {
        served.put(path, bytes);
        return this;
    }

    private byte[] catalogue() {
        StringBuilder json = new StringBuilder("{\"files\":[");
        listed.forEach((path, bytes) -> {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
                json.append(json.length() > 10 ? "," : "").append("{\"file\":\"").append(path).append("\",\"size\":")
                        .append(bytes.length).append(",\"sha256\":\"").append(hex).append("\"}");
            } catch (Exception error) { throw new IllegalStateException(error); }
        });
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }
}
