// Stand-in for the outside library com.cgutman.adblib, which no package registry serves. It keeps
// only the members this app calls and hands the work on to the served com.tananaev:adblib.
package com.cgutman.adblib;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/** The client's RSA key pair that signs the device's AUTH token. */
public final class AdbCrypto {
    final com.tananaev.adblib.AdbCrypto delegate;

    private AdbCrypto(com.tananaev.adblib.AdbCrypto delegate) {
        this.delegate = delegate;
    }

    public static AdbCrypto generateAdbKeyPair(AdbBase64 base64) throws NoSuchAlgorithmException {
        return new AdbCrypto(com.tananaev.adblib.AdbCrypto.generateAdbKeyPair(base64::encodeToString));
    }

    /** Reads a pair written by saveAdbKeyPair (PKCS#8 private key, X.509 public key). */
    public static AdbCrypto loadAdbKeyPair(AdbBase64 base64, File privateKey, File publicKey)
            throws IOException, GeneralSecurityException {
        return new AdbCrypto(com.tananaev.adblib.AdbCrypto.loadAdbKeyPair(
                base64::encodeToString, privateKey, publicKey));
    }

    public void saveAdbKeyPair(File privateKey, File publicKey) throws IOException {
        delegate.saveAdbKeyPair(privateKey, publicKey);
    }
}
