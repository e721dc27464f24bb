// Stand-in for the update host updates.example: the Home channel's envelope, the G2 channel's
// manifest and its .sig, and the APK files, built from the releases a start or a test gives it and
// signed at run time with the project's own update keys (test-only private halves; the public
// halves are res/raw/ctl_home_update_public_key (P-256) and ctl_update_public_key (RSA)).
package stubs.updates;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.net.StandInHttps;

public final class UpdateServer {
    private static final String HOST = "updates.example";
    private static final String RSA_KEY = ""
            + "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDiK+Y17s0VOowMwzLahWEyWN640js2PBsHwwEl"
            + "VFVxdsuMqEp2Jzp1/CCWLJg+rmXFKxwP81VcEMgvz/pj7S7suIKMDYEmjzR/hxomqULnxCjfTo9Gcw6WlTF/vpM/"
            + "JYs0drC+KEofUmC8LvnAgeQ6u8xxNnJ5JTOupAzemgXROgSlL2HW7ukczs8uKuzIzZvFO/w7mZ3EEtR4s+nItaWV"
            + "igGhCHSCx0c3rtlJw2DXUdsA7r7FHMK5cctKcvw9hADy2zEkOY6f3DBhnv9IXOS8tv98Q+jXawQa947XdjtlpeoJ"
            + "MW+x4jS2bpnTtYqparDFAE7D1eLvbJ9rRZX4Zt5FAgMBAAECggEABkurB47LYh8kVVmcoYULcNOU9YeSkt6m8Pce"
            + "Ycvgaf1gypxHoFTUtYKMZKm+niYMGqopyI7hLiQgcmZDZcMtJnU3Ww8oLGrZjwAze+aDwIBPE/IznkYnHo1uGIx1"
            + "PFF+97mjD1P/RjJsk2hqVs+2yuS92tvlYVZmAyM5YXvflBSQMBBVq3yVM76RSjHhlQETxgQD+zOevahmw7wOE77S"
            + "YSUwawkY7dZJN6lSdqgGAIQmCWKLMGmRcsI7k1kS1DVEzpikMCK2AkXLdSdkiJ0vtuMO+dBEwj22IyNEPS6sI7Sy"
            + "piQeBmTDB+Bg0GkaESzud3K5Ee0qyQT0Ua08hjRv+QKBgQD+ynzK5UrNmzrp8JO/ZpBsPeFDvli9v1A4GnEWRAUQ"
            + "MINZNBoGA9seX3t6xj7SfLWL/V7FJZOkfyNHK9QmZHXpGmbzA3ZseThAXW75uAkxgDAxpx7P3Ywj+cNAso42TCQ0"
            + "dItmq4LOIGu2NdTZdhNlxceOWz0KXR4jFmfqba8+SQKBgQDjPqVLpV7TyS3em7GpPhTNJKkhoynwXQJDGSNQKSwy"
            + "vwEJJxRBh1jor23DxBt15UWueEWfvzbnPfcK5Zb8riKLW375JrSWu9cpUF+jVKe2dCo0U+Z25EOCp6fQw9gnAb5I"
            + "Y+GMMshPKpCq4dhYeNcmdRvXOgI9jI3wMSTKP2ZQHQKBgAOrhwClLN6pTb/w5y/qmkn02jnPlBenmdA1EUvwzuHc"
            + "0QeH6JgNlipp1a1/DYiao0LQ83yDfgzwh+GOkA+9grVI3BLECgCl/llu/xo5vGgqIIeWkKsN1ebuwhE8gS/nCN54"
            + "j0l7TvcJIIQPYnF/cegVYTp7tfVgQf7fY7/MtKmBAoGAGwPEhMSpDEZbVJ5vtW3y7RxRmvUZtEBqV22ynAH5BiNc"
            + "zSi/KLcdY7QPOXmjxhU2fnI/3KjPrxfXuYznsSxGYQjEhHwMderovjmW1QToVzFiHwxmVnX2bJ7fvVq65JA5fcOZ"
            + "+Z/D3l1yC06D+KiM8z5yy9hSkdyWtxowhHabBCUCgYEAjaqg7vntRlnHyh6lTYhjvT/NVMJhcrMHyniMihC39Xpb"
            + "jDfSX8hhANt7TLEeYGs/kGZ7E6DBqRlUK10qY2ZB8qbfPG1ayCRFDRGdZHL6vuZrWuQGPbpY9BuOcm9jL33NMuue"
            + "C8P9e/JoFfhfsrLi3R7cof6lH+TA/oEBsq32y6o=";
    private static final String EC_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgUfc+ZWHgO5KUdjiLCo+U7afiwU9pyysUM4QfVzpeZMWhRANCAASOtPQYMUhQYnYEUMZyu33cCDMQHfI4uTsGaQ/NfOCCeCFgBKID4Hu0C68nQ8aw02qzvYMbOseI9odi1UOmM7HI";
    private static final String MODIFIER_SIGNER = "A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E";
    private static final String STESH_SIGNER = "2D6D8ACD6F3752A0C28EA3465517E93157E74BF69CB248A63B406E6A28590862";
    private final Map<String, String> releases = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile String homeProfile = "SYVOLIX-HOME-UGOOS14", g2Profile = "G2-NEXT-S";
    private volatile boolean badSignatures;

    /** Answers updates.example on the given HTTPS stand-in; an unknown path gets 404. */
    public UpdateServer(StandInHttps web) {
        web.route(HOST, "/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = switch (path) {
                case "/home-app/ugoos14-update.json" -> envelope();
                case "/g2-modifier/update-manifest.json" -> manifest(false);
                case "/g2-modifier/update-manifest.sig" -> sign("SHA256withRSA", "RSA", RSA_KEY, manifest(false));
                default -> files.get(path);
            };
            StandInHttps.reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
        });
    }

    /**
     * Publishes a release of app id (home, modifier, stesh or vision, with the package and signer
     * the channel pins for it) whose APK is the given bytes; changelog is ru, uk, en.
     */
    public UpdateServer release(String id, int versionCode, String versionName, byte[] apk, String... changelog) {
        boolean home = id.equals("home");
        String path = (home ? "/home-app/downloads/" : "/g2-modifier/downloads/") + id + "-" + versionCode + ".apk";
        files.put(path, apk);
        String packageName = switch (id) {
            case "home" -> "info.syvolix.home";
            case "modifier" -> "info.syvolix.g2modifier";
            case "stesh" -> "ua.tvsearch.app";
            default -> "info.syvolix.g2svision";
        };
        releases.put(id, "{\"id\":\"" + id + "\",\"packageName\":\"" + packageName
                + "\",\"signerSha256\":\"" + (id.equals("stesh") ? STESH_SIGNER : MODIFIER_SIGNER)
                + "\",\"versionCode\":" + versionCode + ",\"versionName\":\"" + text(versionName)
                + "\",\"size\":" + apk.length + ",\"url\":\"https://" + HOST + path
                + "\",\"sha256\":\"" + sha256(apk) + "\",\"changelog\":{\"ru\":\"" + text(changelog[0])
                + "\",\"uk\":\"" + text(changelog[1]) + "\",\"en\":\"" + text(changelog[2]) + "\"}"
                + (home ? ",\"module\":{\"id\":\"syvolix_ugoos14_home\",\"minVersionCode\":1,\"maxVersionCode\":99}" : "")
                + "}");
        return this;
    }

    /** The device profiles the two manifests name. */
    public UpdateServer profiles(String home, String g2) {
        homeProfile = home;
        g2Profile = g2;
        return this;
    }

    /** Whether the manifests served from now on carry signatures that do not match them. */
    public UpdateServer badSignatures(boolean bad) {
        badSignatures = bad;
        return this;
    }

    private byte[] envelope() {
        Base64.Encoder base64 = Base64.getEncoder();
        byte[] manifest = manifest(true);
        return ("{\"manifest\":\"" + base64.encodeToString(manifest) + "\",\"signature\":\""
                + base64.encodeToString(sign("SHA256withECDSA", "EC", EC_KEY, manifest)) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private byte[] manifest(boolean home) {
        StringBuilder apps = new StringBuilder();
        releases.forEach((id, json) -> {
            if (id.equals("home") == home) apps.append(apps.length() == 0 ? "" : ",").append(json);
        });
        return ("{\"schema\":2,\"channel\":\"stable\",\"device\":{\"profile\":\""
                + (home ? homeProfile : g2Profile) + "\"},\"apps\":[" + apps + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] sign(String algorithm, String keyType, String key, byte[] data) {
        try {
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(privateKey(keyType, key));
            signer.update(data);
            byte[] signature = signer.sign();
            // A valid signature over other bytes: what a forged or damaged manifest looks like.
            if (badSignatures) {
                signer.update(new byte[] {0});
                signature = signer.sign();
            }
            return signature;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static PrivateKey privateKey(String type, String base64) throws Exception {
        return KeyFactory.getInstance(type).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02X", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
