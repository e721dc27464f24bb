/*
 * Fetches and verifies signed update manifests and stages APK downloads for the allowlisted apps.
 * fetchHome and fetch both check DeviceGuard first, read size-capped responses through open and
 * readLimited, and verify a signature with a public key bundled as a raw resource; only then do
 * they pass the text to UpdateManifest. downloadAndVerify takes one AppRelease from such a
 * manifest and streams its APK into a uniquely named staging file. It accepts the file only if the
 * size, SHA-256, package name, version and single signer all match the release, and deletes it on
 * any failure. Every network request goes through open, which pins the scheme and host.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class UpdateClient {
    static final String HOME_URL = "https://updates.example/home-app/ugoos14-update.json";
    static final String MANIFEST_URL =
            "https://updates.example/g2-modifier/update-manifest.json";
    static final String SIGNATURE_URL =
            "https://updates.example/g2-modifier/update-manifest.sig";
    /**
     * Caps in bytes: 65,536 for a manifest and 8,192 for a signature. The signature cap also
     * bounds the public key files read from resources.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final int MAX_SIGNATURE_BYTES = 8 * 1024;

    private UpdateClient() {
    }

    /**
     * The Home manifest arrives as one JSON envelope holding base64 manifest and signature fields,
     * unlike fetch, which downloads the two from separate addresses.
     */
    static UpdateManifest fetchHome(Context context) throws Exception {
        if (!DeviceGuard.isTrusted(context)) {
            throw new SecurityException("Unsupported Home device");
        }
        // The raw envelope is capped at 98,304 bytes, 1.5 times the manifest cap, because it
        // carries both payloads base64-encoded. The decoded sizes are checked again just below.
        JSONObject envelope = new JSONObject(new String(downloadBytes(
                HOME_URL, MAX_MANIFEST_BYTES * 3 / 2), StandardCharsets.UTF_8));
        byte[] manifest = Base64.getDecoder().decode(envelope.getString("manifest"));
        byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
        if (manifest.length > MAX_MANIFEST_BYTES || signature.length > MAX_SIGNATURE_BYTES) {
            throw new SecurityException("Home envelope is too large");
        }
        // The Home key comes from a different raw resource than the one fetch uses. The manifest
        // is parsed only after ManifestSignature.verify returns.
        try (InputStream inputStream =
                     context.getResources().openRawResource(R.raw.ctl_home_update_public_key)) {
            ManifestSignature.verify(readLimited(inputStream, MAX_SIGNATURE_BYTES),
                    manifest, signature);
        }
        return UpdateManifest.parseHome(new String(manifest, StandardCharsets.UTF_8));
    }

    /**
     * Order matters: both files are downloaded in full under their caps, the signature is checked
     * over the exact manifest bytes, and parsing happens only after that.
     */
    static UpdateManifest fetch(Context context) throws Exception {
        if (!DeviceGuard.isTrusted(context)) {
            throw new SecurityException("Update channel is available only on RT-G2");
        }
        byte[] manifest = downloadBytes(MANIFEST_URL, MAX_MANIFEST_BYTES);
        byte[] signature = downloadBytes(SIGNATURE_URL, MAX_SIGNATURE_BYTES);
        verifyManifestSignature(context, manifest, signature);
        return UpdateManifest.parse(new String(manifest, StandardCharsets.UTF_8));
    }

    /**
     * Returns 0 when the package is not installed, so isUpdateFor treats any positive manifest
     * versionCode as an update. parseApp already rejects a versionCode of 0 or below.
     */
    static long installedVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(packageName, 0)
                    .getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * A missing package and a null versionName both yield an empty string, so callers never
     * receive null.
     */
    static String installedVersionName(Context context, String packageName) {
        try {
            String value = context.getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;
            return value == null ? "" : value;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns the staged APK, and callers own the file from then on. The checks that run before
     * any network access reject untrusted devices, components not allowed for the current profile,
     * and releases not strictly newer than the installed version; for example, manifest 12 against
     * installed 12 fails.
     */
    static File downloadAndVerify(Context context, UpdateManifest.AppRelease release)
            throws Exception {
        if (!DeviceGuard.isTrusted(context)) {
            throw new SecurityException("Unsupported update device");
        }
        if (!ComponentPolicy.allowed(RemotePanelActions.profile(), release.packageName)) {
            throw new SecurityException("Component unavailable on this device");
        }
        if (!release.isUpdateFor(installedVersionCode(context, release.packageName))) {
            throw new SecurityException("Installed version is already current or newer");
        }
        UgoosUpdateEnvironment.verify(context, release);
        UpdaterStorage.cleanOnce(context);
        // Falls back to an updates folder in the internal cache, because getExternalFilesDir
        // returns null when external storage is unavailable.
        File directory = context.getExternalFilesDir("updates");
        if (directory == null) {
            directory = new File(context.getCacheDir(), "updates");
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Unable to create update directory");
        }
        // The random UUID makes each staging name unique, and createNewFile returning false aborts
        // instead of reusing an existing file.
        File target = new File(directory,
                release.id + "-" + release.versionCode + "-" + UUID.randomUUID() + ".apk");
        if (!target.createNewFile()) throw new IOException("APK staging file already exists");
        try {
            downloadFile(release.url, target, release.size);
            // The hash is taken from the bytes on disk after downloadFile has synced them.
            // release.sha256 is already uppercase hex from normalizeHash, the same form toHex
            // produces.
            String actualHash = sha256(target);
            if (!release.sha256.equals(actualHash)) {
                throw new SecurityException("Downloaded APK SHA-256 does not match manifest");
            }
            verifyApk(context, target, release);
            return target;
        } catch (Exception e) {
            deleteQuietly(target);
            throw e;
        }
    }

    /**
     * Reads the archive's package info and signing certificates without installing it. The package
     * name must match. The Home package also needs a versionName that UgoosUpdatePolicy accepts as
     * an edition and that equals the manifest's. The versionCode must match exactly.
     */
    static void verifyApk(Context context, File apk, UpdateManifest.AppRelease release)
            throws Exception {
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || !release.packageName.equals(archive.packageName)) {
            throw new SecurityException("Downloaded APK package does not match manifest");
        }
        if ("info.syvolix.home".equals(release.packageName)
                && (!UgoosUpdatePolicy.isEdition(archive.versionName)
                || !release.versionName.equals(archive.versionName))) {
            throw new SecurityException("Downloaded APK is not the signed Ugoos edition");
        }
        if (archive.getLongVersionCode() != release.versionCode) {
            throw new SecurityException("Downloaded APK versionCode does not match manifest");
        }
        // signingInfo can be null. Exactly one current signer is required, so an APK with zero or
        // several signers is refused.
        Signature[] signatures = archive.signingInfo == null
                ? null : archive.signingInfo.getApkContentsSigners();
        if (signatures == null || signatures.length != 1) {
            throw new SecurityException("Downloaded APK has an unsupported signer set");
        }
        // The signer fingerprint is the SHA-256 of the certificate's encoded bytes as uppercase
        // hex, the same form normalizeHash gives signerSha256.
        String actualSigner = toHex(MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray()));
        if (!release.signerSha256.equals(actualSigner)) {
            throw new SecurityException("Downloaded APK signer is not trusted");
        }
    }

    /**
     * A failed delete is only logged, never thrown, so this can run inside catch blocks without
     * masking the original exception.
     */
    static void deleteQuietly(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w("TZ-RTG2-UPDATE", "Unable to delete " + file.getAbsolutePath());
        }
    }

    /**
     * Expects the resource to hold an X.509-encoded RSA public key of at most 8,192 bytes. A false
     * verify result becomes a SignatureException, while a malformed key or signature throws from
     * the JCA calls themselves.
     */
    private static void verifyManifestSignature(Context context, byte[] manifest,
                                                byte[] signatureBytes) throws Exception {
        byte[] publicKeyBytes;
        try (InputStream inputStream =
                     context.getResources().openRawResource(R.raw.ctl_update_public_key)) {
            publicKeyBytes = readLimited(inputStream, MAX_SIGNATURE_BYTES);
        }
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(manifest);
        if (!verifier.verify(signatureBytes)) {
            throw new SignatureException("Update manifest signature is invalid");
        }
    }

    /**
     * The connection is disconnected in finally, whether reading succeeds or readLimited throws
     * because the response is too large.
     */
    private static byte[] downloadBytes(String url, int maxBytes) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream inputStream = connection.getInputStream()) {
            return readLimited(inputStream, maxBytes);
        } finally {
            connection.disconnect();
        }
    }

    private static void downloadFile(String url, File target, long expectedBytes)
            throws Exception {
        HttpURLConnection connection = open(url);
        // Content-Length is checked only when the server sends it, since the method returns -1
        // when the header is absent. A declared length that differs from the signed size fails
        // before any body is read.
        long declared = connection.getContentLengthLong();
        if (declared > 0 && declared != expectedBytes) {
            connection.disconnect();
            throw new SecurityException("Server payload size differs from signed manifest");
        }
        try {
            long written = 0;
            try (InputStream source = connection.getInputStream();
                 FileOutputStream sink = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                // The running total is checked before each write, so bytes beyond the signed size
                // or the 160 MiB global cap never reach the file.
                while ((read = source.read(buffer)) != -1) {
                    written += read;
                    if (written > expectedBytes
                            || written > UpdateManifest.MAX_PAYLOAD_BYTES) {
                        throw new SecurityException("Payload exceeds signed size");
                    }
                    sink.write(buffer, 0, read);
                }
                // sync forces the data to storage before the hash is computed from the file.
                sink.getFD().sync();
            }
            // A stream that ends early, for example 1,000 of 2,000 expected bytes, is rejected
            // here.
            if (written != expectedBytes) {
                target.delete();
                throw new SecurityException("Payload download is incomplete");
            }
        } catch (Exception e) {
            target.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String value) throws Exception {
        URL url = new URL(value);
        // Only https to the pinned host, with no user info and no explicit port, passes. For
        // example, a URL with :443 written out is refused, because getPort then returns 443
        // instead of -1.
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !"updates.example".equalsIgnoreCase(url.getHost())
                || url.getUserInfo() != null
                || url.getPort() != -1) {
            throw new SecurityException("Untrusted update address");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        // With redirects turned off, a 3xx reply fails the status check below instead of being
        // followed to another host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "Vendor-Home-Updater/1");
        connection.connect();
        int status = connection.getResponseCode();
        // Any status other than 200 disconnects and throws, so callers only ever receive a
        // connection with a 200 response.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IllegalStateException("Update server returned HTTP " + status);
        }
        return connection;
    }

    /**
     * Streams the file in 64 KiB chunks, so large APKs are hashed without loading them whole into
     * memory.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    private static byte[] readLimited(InputStream inputStream, int maxBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            // The check uses the size before writing, so a stream of exactly maxBytes is accepted
            // and one more byte throws. With maxBytes 8,192 and reads that each return 4,096
            // bytes, the third read fails.
            if (output.size() + read > maxBytes) {
                throw new SecurityException("Update server response is too large");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xff turns a negative byte into its unsigned value, so -1 prints as FF
            // rather than a sign-extended form. The output is always uppercase, two characters per
            // byte.
            out.append(String.format(Locale.US, "%02X", value & 0xff));
        }
        return out.toString();
    }
}
