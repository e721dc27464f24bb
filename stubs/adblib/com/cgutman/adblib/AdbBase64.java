// Stand-in for the outside library com.cgutman.adblib, which no package registry serves. It keeps
// only the members this app calls and hands the work on to the served com.tananaev:adblib.
package com.cgutman.adblib;

/** Encodes the public key payload; the caller chooses the Base64 implementation. */
public interface AdbBase64 {
    String encodeToString(byte[] data);
}
