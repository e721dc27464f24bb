/*
 * Pure checks that gate an update: an exact profile-to-fingerprint match, an edition pattern for
 * version names, and an inclusive module version range test.
 */
package info.syvolix.g2modifier;

final class UgoosUpdatePolicy {
    static final String PROFILE = "SYVOLIX-HOME-UGOOS14";

    static boolean firmware(String profile, String fingerprint) {
        String build = "";
        // This profile also accepts a second exact fingerprint before falling back to its own
        // build. Unknown profiles leave build empty and return false.
        if ("UGOOS_AM9_PRO_14".equals(profile)
                && "Droidlogic/franklin/franklin:14/UD2A.240505.001.W1/eng.ugoos.20260903.151956:userdebug/test-keys"
                .equals(fingerprint)) {
            return true;
        } else if ("TOX5_LITE_14".equals(profile)) {
            build = "20260818.124953";
        } else if ("UGOOS_AM9_PRO_14".equals(profile)) {
            build = "20260505.151423";
        } else if ("UGOOS_X5M_14".equals(profile)) {
            build = "20260903.165206";
        } else if ("UGOOS_SK4_14".equals(profile)) {
            build = "20260903.162445";
        }
        return !build.isEmpty() && ("Droidlogic/franklin/franklin:14/UD2A.240505.001.W1/eng.ugoos."
                + build + ":userdebug/test-keys").equals(fingerprint);
    }

    static boolean isEdition(String version) {
        // Requires three dot-separated numbers plus the suffix, e.g. 1.2.3-ugoos14 passes and
        // 1.2-ugoos14 fails, while null returns false.
        return version != null && version.matches("[0-9]+\\.[0-9]+\\.[0-9]+-ugoos14");
    }

    static boolean compatible(int installed, int minimum, int maximum,
                              boolean signed, boolean testOption) {
        // Both ends are inclusive, so min 3 and max 5 accept 3 to 5. A zero minimum, an inverted
        // range, an unsigned source or a set test option always fails.
        return signed && !testOption && minimum > 0 && maximum >= minimum
                && installed >= minimum && installed <= maximum;
    }

}
