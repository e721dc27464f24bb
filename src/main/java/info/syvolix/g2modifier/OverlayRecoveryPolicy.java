package info.syvolix.g2modifier;

final class OverlayRecoveryPolicy {
    private OverlayRecoveryPolicy() {}

    /** The SYSTEM_ALERT_WINDOW mode of an appops read, or "" when it cannot be read. */
    static String mode(String appops) {
        throw new UnsupportedOperationException("pending #9");
    }

    static boolean previouslyAllowed(boolean captured, boolean allowed, boolean activated,
                                     String enabledServices, boolean vision) {
        throw new UnsupportedOperationException("pending #9");
    }

    static boolean shouldRestore(boolean granted, String appops) {
        throw new UnsupportedOperationException("pending #9");
    }
}
