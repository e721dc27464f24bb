package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The box's side of pairing: a self-signed TLS identity whose SHA-256 is the QR's pin, and the
 * token a phone must present. Revoking replaces the token; the identity stays.
 */
final class CompanionIdentity {
    private CompanionIdentity() {}

    /** The companion's stored state: enabled, the received-files folder, pairing. */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("companion", Context.MODE_PRIVATE);
    }

    /** Uppercase hex SHA-256 of the certificate the service presents. */
    static String fingerprint(Context context) throws Exception {
        return UpdateClient.toHex(MessageDigest.getInstance("SHA-256").digest(certificate(context)));
    }

    static synchronized String token(Context context) {
        String token = prefs(context).getString("token", null);
        if (token != null) return token;
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        prefs(context).edit().putString("token", token).commit();
        return token;
    }

    /** Only the current token pairs; before any QR was shown there is none. */
    static boolean accepts(Context context, String token) {
        String current = prefs(context).getString("token", null);
        return current != null && token != null && MessageDigest.isEqual(
                current.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }

    /** The old token stops working at once, also for phones still connected. */
    static synchronized void revoke(Context context) {
        prefs(context).edit().remove("token").commit();
        CompanionService.disconnect();
    }

    static SSLContext tls(Context context) throws Exception {
        byte[] der = certificate(context);
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.decode(prefs(context).getString("key", ""), Base64.NO_WRAP)));
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        char[] password = "companion".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, password);
        store.setKeyEntry("box", key, password, new Certificate[]{cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** Made once: an EC P-256 key and a minimal X.509 v1 certificate it signs itself. */
    private static synchronized byte[] certificate(Context context) throws Exception {
        String stored = prefs(context).getString("cert", null);
        if (stored != null) return Base64.decode(stored, Base64.NO_WRAP);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        byte[] algorithm = der(0x30, new byte[]{6, 8, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 4, 3, 2});
        byte[] name = der(0x30, der(0x31, der(0x30, new byte[]{6, 3, 0x55, 4, 3},
                der(0x0c, "Acme Home Companion".getBytes(StandardCharsets.UTF_8)))));
        byte[] serial = new byte[8];
        new SecureRandom().nextBytes(serial);
        serial[0] &= 0x7f;
        byte[] tbs = der(0x30, der(2, serial), algorithm, name,
                der(0x30, der(0x17, "000101000000Z".getBytes(StandardCharsets.US_ASCII)),
                        der(0x17, "491231235959Z".getBytes(StandardCharsets.US_ASCII))),
                name, pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] cert = der(0x30, tbs, algorithm, der(3, bits));
        prefs(context).edit().putString("key", Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP))
                .putString("cert", Base64.encodeToString(cert, Base64.NO_WRAP)).commit();
        return cert;
    }

    /** One DER element: tag, definite length, then the parts. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part, 0, part.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = body.size();
        if (n >= 256) out.write(new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n}, 0, 3);
        else if (n >= 128) out.write(new byte[]{(byte) 0x81, (byte) n}, 0, 2);
        else out.write(n);
        out.write(body.toByteArray(), 0, n);
        return out.toByteArray();
    }
}
