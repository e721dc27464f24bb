/*
 * Checks a Home update manifest against its signature and throws unless it verifies. verify
 * decodes the key, requires an EC key on a 256-bit field, then runs SHA256withECDSA over the
 * manifest bytes. Returning normally is the only sign of success.
 */
package info.syvolix.g2modifier;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * The Home channel's signature: ECDSA on P-256 over SHA-256 (DER signature), the key an X.509
 * SubjectPublicKeyInfo. Both the JDK and every Android release provide it.
 */
final class ManifestSignature {
    private ManifestSignature() {}

    /**
     * Key bytes that are not a valid SubjectPublicKeyInfo make generatePublic throw, which callers
     * also see as a GeneralSecurityException.
     */
    static void verify(byte[] publicKey, byte[] manifest, byte[] signature) throws GeneralSecurityException {
        if (!(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey))
                instanceof ECPublicKey key) || key.getParams().getCurve().getField().getFieldSize() != 256) {
            throw new GeneralSecurityException("Home update key is not a P-256 key");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(manifest);
        boolean valid;
        // A malformed signature throws inside verify; it is reported like a wrong one.
        try { valid = verifier.verify(signature); } catch (SignatureException malformed) { valid = false; }
        if (!valid) throw new SignatureException("Home manifest signature is invalid");
    }
}
