package info.syvolix.g2modifier;

/** The autostart choice: launch one app after boot, or nothing. */
final class AutostartPolicy {
    private AutostartPolicy() {}

    /** Enabled only with a package to launch; packageName is "" when none was chosen. */
    static final class Selection {
        final boolean enabled;
        final String packageName;

        Selection(boolean enabled, String packageName) {
            this.packageName = packageName == null ? "" : packageName.trim();
            this.enabled = enabled && !this.packageName.isEmpty();
        }
    }
}
