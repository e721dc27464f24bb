package info.syvolix.g2modifier;

import java.security.GeneralSecurityException;

final class ManifestSignature {
    private ManifestSignature() {}

    static void verify(byte[] publicKey, byte[] manifest, byte[] signature) throws GeneralSecurityException {
        throw new UnsupportedOperationException("pending #9");
    }
}
