package info.syvolix.g2modifier;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

public final class DeviceGuard {
    private static final String EXPECTED_PACKAGE = "info.syvolix.home";
    private static final String EXPECTED_MODEL = "RT-G2";
    private static final String EXPECTED_PRODUCT = "SEI804RT";
    private static final String EXPECTED_DEVICE = "YYJ";
    private static final String EXPECTED_CERT_SHA256 =
            "A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E";

    private DeviceGuard() {}

    /**
     * Requires this package name, a known launcher profile for the device, and either a debuggable
     * build or the expected signing certificate.
     */
    public static boolean isTrusted(Context c) {
        return EXPECTED_PACKAGE.equals(c.getPackageName())
            && !LauncherDeviceRules.profile(Build.BRAND, Build.MODEL, Build.PRODUCT, Build.DEVICE, Build.VERSION.SDK_INT).isEmpty()
            && (((c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) || hasExpectedCertificate(c));
    }

    private static boolean hasExpectedCertificate(Context c) {
        try {
            PackageInfo pi = c.getPackageManager()
                .getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (pi.signingInfo == null) return false;
            // Exactly one certificate must be present; any lookup failure counts as untrusted.
            Signature[] signatures = pi.signingInfo.hasMultipleSigners()
                ? pi.signingInfo.getApkContentsSigners()
                : pi.signingInfo.getSigningCertificateHistory();
            if (signatures == null || signatures.length != 1) return false;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            return EXPECTED_CERT_SHA256.equals(toHex(digest));
        } catch (Exception e) {
            return false;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Uppercase two-digit hex per byte, so byte -1 becomes "FF".
        for (byte value : bytes) out.append(String.format(Locale.US, "%02X", value & 255));
        return out.toString();
    }
}
