/*
 * Pure decisions for restoring the overlay permission after an update: mode parses an appops dump,
 * previouslyAllowed says whether the permission was held before, and shouldRestore combines the
 * two. They take plain values and touch no device state, so callers gather the inputs.
 */
package info.syvolix.g2modifier;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OverlayRecoveryPolicy {
    /**
     * Multiline, so ^ matches at any line start; an optional "Uid mode: " prefix is allowed.
     */
    private static final Pattern LINE =
            Pattern.compile("(?m)^(?:Uid mode: )?SYSTEM_ALERT_WINDOW: *([a-z]*)");

    private OverlayRecoveryPolicy() {}

    /** The SYSTEM_ALERT_WINDOW mode of an appops read, or "" when it cannot be read. */
    static String mode(String appops) {
        // The first SYSTEM_ALERT_WINDOW line decides, the same line restoreCommand reads.
        Matcher line = LINE.matcher(appops == null ? "" : appops);
        String mode = line.find() ? line.group(1) : "";
        // E.g. "SYSTEM_ALERT_WINDOW: allow; time=…" gives "allow"; an unknown word or no such line
        // gives "".
        return List.of("allow", "deny", "ignore", "default", "foreground").contains(mode) ? mode : "";
    }

    /**
     * A recorded grant decides; without a record, an enabled key service of the target stands for
     * it. Nothing is restored while control is off.
     */
    static boolean previouslyAllowed(boolean captured, boolean allowed, boolean activated,
                                     String enabledServices, boolean vision) {
        if (!activated) return false;
        if (captured) return allowed;
        // enabledServices is a colon-separated list; null or "" matches nothing.
        return Arrays.asList((enabledServices == null ? "" : enabledServices).split(":"))
                .contains(vision ? UpdateRecoveryPolicy.VISION : UpdateRecoveryPolicy.HOME);
    }

    /** Only a grant that the update reset to "default" is restored; explicit modes are kept. */
    static boolean shouldRestore(boolean granted, String appops) {
        return granted && "default".equals(mode(appops));
    }
}
