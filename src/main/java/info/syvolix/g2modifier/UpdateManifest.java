/*
 * Parses signed update manifests and validates them against a fixed allowlist. parse checks the
 * schema, channel and device profile, then turns each apps entry into an AppRelease through
 * parseApp. parseApp pins the package name and signer for each id and checks the version, size,
 * URL, hash and changelogs. The home flag selects one of two feeds: Home expects a single app with
 * id home and a module range, while the other feed expects modifier, stesh and vision.
 * UpdateClient reads the resulting releases when downloading and checking APKs.
 */
package info.syvolix.g2modifier;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateManifest {
    static final int SCHEMA = 2;
    static final String CHANNEL = "stable";
    static final String DEVICE_PROFILE = "G2-NEXT-S";
    static final String MODIFIER_PACKAGE = "info.syvolix.g2modifier";
    static final String STESH_PACKAGE = "ua.tvsearch.app";
    static final String MODIFIER_SIGNER =
            "A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E";
    static final String STESH_SIGNER =
            "2D6D8ACD6F3752A0C28EA3465517E93157E74BF69CB248A63B406E6A28590862";
    /**
     * Upper bound for each APK: 167,772,160 bytes (160 MiB). downloadFile also enforces it while
     * streaming.
     */
    static final long MAX_PAYLOAD_BYTES = 160L * 1024 * 1024;

    final int schema;
    final String channel;
    final String deviceProfile;
    final List<AppRelease> apps;
    /**
     * Index by app id, in feed order. parse rejects duplicate ids before construction, so no entry
     * is overwritten here.
     */
    private final Map<String, AppRelease> byId;

    private UpdateManifest(final int schema, final String channel,
                           final String deviceProfile,
                           final List<AppRelease> apps) {
        this.schema = schema;
        this.channel = channel;
        this.deviceProfile = deviceProfile;
        // The list is copied before wrapping, so later changes to the caller's list do not show
        // through.
        this.apps = Collections.unmodifiableList(new ArrayList<>(apps));
        final Map<String, AppRelease> indexed = new LinkedHashMap<>();
        for (AppRelease app : apps) indexed.put(app.id, app);
        byId = Collections.unmodifiableMap(indexed);
    }

    static UpdateManifest parse(final String source) {
        return parse(source, false);
    }

    static UpdateManifest parseHome(final String source) {
        return parse(source, true);
    }

    /**
     * Header fields are read before validation, so a missing key throws JSONException, which the
     * final catch turns into IllegalArgumentException.
     */
    private static UpdateManifest parse(final String source, final boolean home) {
        try {
            final JSONObject root = new JSONObject(source);
            final int schema = root.getInt("schema");
            final String channel = root.getString("channel");
            final String profile = root.getJSONObject("device").getString("profile");
            final String expectedProfile = home
                    ? UgoosUpdatePolicy.PROFILE : DEVICE_PROFILE;
            if (schema != SCHEMA) {
                throw new IllegalArgumentException("Unsupported schema");
            }
            if (!CHANNEL.equals(channel)) {
                throw new IllegalArgumentException("Unsupported channel");
            }
            if (!expectedProfile.equals(profile)) {
                throw new IllegalArgumentException("Wrong device profile");
            }
            final JSONArray array = root.getJSONArray("apps");
            final List<AppRelease> apps = new ArrayList<>();
            final Map<String, Boolean> seen = new LinkedHashMap<>();
            for (int index = 0; index < array.length(); index += 1) {
                final AppRelease app = parseApp(array.getJSONObject(index), home);
                // put returns the earlier value for a repeated id, which makes a second entry with
                // the same id fail.
                if (seen.put(app.id, true) != null) {
                    throw new SecurityException("Duplicate app id");
                }
                apps.add(app);
            }
            final UpdateManifest manifest = new UpdateManifest(
                    schema, channel, profile, apps);
            // require throws SecurityException for any missing id. Together with unique ids and
            // the count check, the Home feed holds exactly home, and the other feed exactly
            // modifier, stesh and vision.
            if (home) {
                manifest.require("home");
            } else {
                manifest.require("modifier");
                manifest.require("stesh");
                manifest.require("vision");
            }
            if (apps.size() != (home ? 1 : 3)) {
                throw new SecurityException("Unexpected app in feed");
            }
            return manifest;
        } catch (SecurityException | IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid update manifest", e);
        }
    }

    /**
     * Throws instead of returning null, so callers can use the result directly.
     */
    AppRelease require(final String id) {
        final AppRelease app = byId.get(id);
        if (app == null) throw new SecurityException("Missing allowlisted app: " + id);
        return app;
    }

    /**
     * The id decides which package and signer are allowed. In the Home feed, each entry must have
     * id home, the Home package and the modifier signer.
     */
    private static AppRelease parseApp(
            final JSONObject object, final boolean home) throws Exception {
        final String id = object.getString("id");
        final String packageName = object.getString("packageName");
        final String expectedPackage;
        final String expectedSigner;
        if (home) {
            expectedPackage = "info.syvolix.home";
            expectedSigner = MODIFIER_SIGNER;
            if (!"home".equals(id)) throw new SecurityException("Unknown Home app id");
        } else if ("modifier".equals(id)) {
            expectedPackage = MODIFIER_PACKAGE;
            expectedSigner = MODIFIER_SIGNER;
        } else if ("stesh".equals(id)) {
            expectedPackage = STESH_PACKAGE;
            expectedSigner = STESH_SIGNER;
        } else if ("vision".equals(id)) {
            expectedPackage = "info.syvolix.g2svision";
            expectedSigner = MODIFIER_SIGNER;
        } else {
            throw new SecurityException("Unknown app id");
        }
        // The signer is normalized first, so a colon-separated lowercase fingerprint still matches
        // the constants.
        final String signer = normalizeHash(object.getString("signerSha256"));
        if (!expectedPackage.equals(packageName) || !expectedSigner.equals(signer)) {
            throw new SecurityException("Package or signer is not allowlisted");
        }
        final int versionCode = object.getInt("versionCode");
        final String versionName = object.getString("versionName").trim();
        final long size = object.getLong("size");
        final String url = object.getString("url").trim();
        final String sha256 = normalizeHash(object.getString("sha256"));
        // versionName is trimmed, so an all-space name counts as empty. size must lie between 1
        // and 167,772,160 bytes.
        if (versionCode <= 0 || versionName.isEmpty()) {
            throw new SecurityException("Invalid version");
        }
        if (size <= 0 || size > MAX_PAYLOAD_BYTES) {
            throw new SecurityException("Invalid payload size");
        }
        validateUrl(url, home, id, versionCode);
        if (!sha256.matches("[0-9A-F]{64}")) {
            throw new SecurityException("Invalid SHA-256");
        }
        final JSONObject rawChangelog = object.getJSONObject("changelog");
        final Map<String, String> changelog = new LinkedHashMap<>();
        // Each of ru, uk and en must be present and non-blank after trimming, and the map keeps
        // that order.
        for (String language : new String[]{"ru", "uk", "en"}) {
            final String value = rawChangelog.optString(language, "").trim();
            if (value.isEmpty()) {
                throw new SecurityException("Missing changelog " + language);
            }
            changelog.put(language, value);
        }
        final AppRelease app = new AppRelease(id, packageName, versionCode,
                versionName, url, sha256, signer, size, changelog);
        // Home entries also need an edition versionName and a module block with the fixed module
        // id. Its minVersionCode and maxVersionCode are stored on the release and must pass
        // UgoosUpdatePolicy.compatible.
        if (home) {
            if (!UgoosUpdatePolicy.isEdition(versionName)) {
                throw new SecurityException("Wrong Home edition");
            }
            final JSONObject module = object.getJSONObject("module");
            if (!"syvolix_ugoos14_home".equals(module.getString("id"))) {
                throw new SecurityException("Wrong module");
            }
            app.moduleMinVersion = module.getInt("minVersionCode");
            app.moduleMaxVersion = module.getInt("maxVersionCode");
            if (!UgoosUpdatePolicy.compatible(
                    app.moduleMinVersion, app.moduleMinVersion,
                    app.moduleMaxVersion, true, false)) {
                throw new SecurityException("Invalid module compatibility");
            }
        }
        return app;
    }

    private static void validateUrl(final String value, final boolean home,
                                    final String id, final int versionCode) {
        // Stesh is also accepted from its fixed, versioned download address.
        if (!home
                && "stesh".equals(id)
                && value.equals("https://updates.example/tv-search"
                + "/tv-search.apk?v=" + versionCode)) {
            // Only an exact match returns early: for versionCode 42, the string must end in ?v=42
            // with nothing after it. Any other stesh address still goes through the general checks
            // below.
            return;
        }
        try {
            // Otherwise the URL must be https on the pinned host, with no user info, explicit port
            // or fragment, and its path must start with the feed's downloads prefix. Outside the
            // Home feed, a query string is still allowed.
            final URI uri = URI.create(value);
            final String prefix = home
                    ? "/home-app/downloads/" : "/g2-modifier/downloads/";
            // For Home, the raw and decoded paths must be equal (no percent-encoding) and
            // normalizing must not change the path (no dot segments). The path must also be a
            // single file name ending in .apk directly under the downloads folder.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"updates.example".equalsIgnoreCase(uri.getHost())
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1
                    || uri.getFragment() != null
                    || uri.getPath() == null
                    || !uri.getPath().startsWith(prefix)
                    || (home && (!uri.getRawPath().equals(uri.getPath())
                    || !uri.normalize().getPath().equals(uri.getPath())
                    || !uri.getPath().matches(
                    "/home-app/downloads/[A-Za-z0-9._-]+\\.apk")))) {
                throw new SecurityException("Untrusted update URL");
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new SecurityException("Invalid update URL");
        }
    }

    /**
     * Removes colons, trims and uppercases, so ab:cd becomes ABCD. Null becomes an empty string,
     * which then fails both the allowlist comparison and the hex pattern.
     */
    static String normalizeHash(final String value) {
        return value == null ? "" : value.replace(":", "")
                .trim().toUpperCase(Locale.ROOT);
    }

    static final class AppRelease {
        final String id;
        final String packageName;
        final int versionCode;
        final String versionName;
        final String url;
        final String sha256;
        final String signerSha256;
        final long size;
        /**
         * Set only by parseApp for Home entries, and left at 0 for the other apps.
         */
        int moduleMinVersion;
        int moduleMaxVersion;
        private final Map<String, String> changelog;

        AppRelease(final String id, final String packageName,
                   final int versionCode, final String versionName,
                   final String url, final String sha256,
                   final String signerSha256, final long size,
                   final Map<String, String> changelog) {
            this.id = id;
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.sha256 = sha256;
            this.signerSha256 = signerSha256;
            this.size = size;
            this.changelog = Collections.unmodifiableMap(new LinkedHashMap<>(changelog));
        }

        /**
         * The comparison is strict, so an equal versionCode is not an update.
         */
        boolean isUpdateFor(final long installedVersionCode) {
            return versionCode > installedVersionCode;
        }

        /**
         * Looks up the lowercased code and falls back to en when that entry is missing or blank. A
         * null language maps to an empty key, which finds nothing and so also gets en. If en is
         * absent too, the result is an empty string.
         */
        String changelog(final String language) {
            final String code = language == null
                    ? "" : language.toLowerCase(Locale.ROOT);
            final String text = changelog.get(code);
            return text != null && !text.trim().isEmpty()
                    ? text : changelog.getOrDefault("en", "");
        }
    }
}
