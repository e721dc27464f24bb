/*
 * Validates a launcher component and checks a text snapshot of launcher state, split into four
 * marked sections, against expected focus and enabled values.
 */
package info.syvolix.g2modifier;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HomeRollbackPolicy {
    public static int stateValue(Object value) {
        // Only Integer or Long values from -1 to 1 pass; anything else maps to -2, the same value
        // state uses for "not found".
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            return -2;
        }
        long number = ((Number) value).longValue();
        return number >= -1 && number <= 1 ? (int) number : -2;
    }

    public static boolean verified(String snapshot, String component,
                            int expectedEnabled, int savedEnabled) {
        if (!valid(component, expectedEnabled, savedEnabled) || snapshot == null) {
            return false;
        }
        // A limit of -1 keeps trailing empty pieces, so exactly five pieces means four markers
        // were found.
        String[] sections = snapshot.split("__HOME__|__WINDOW__|__STOCK__|__RECOVERY__", -1);
        if (sections.length != 5) {
            return false;
        }

        String[] ids = sections[1].trim().split("\\r?\\n");
        if (!ids[ids.length - 1].equals(component)) {
            return false;
        }

        String[] parts = component.split("/");
        // A short class name is completed from the package, e.g. "a.b/.Main" becomes "a.b.Main".
        String expectedClass = parts[1].startsWith(".")
                ? parts[0] + parts[1]
                : parts[1];
        String expectedFocus = "mCurrentFocus=.*\\bu0 "
                + Pattern.quote(parts[0] + "/" + expectedClass)
                + "[\\s}]";
        if (!Pattern.compile(expectedFocus).matcher(sections[2]).find()) {
            return false;
        }

        return state(sections[3]) == expectedEnabled
                && (savedEnabled == -1 || state(sections[4]) == savedEnabled);
    }

    private static int state(String dump) {
        // Reads the first "User 0:" line's enabled value, or -2 if none.
        Matcher match = Pattern.compile(
                "User 0:[^\\r\\n]*enabled=([0-9]+)").matcher(dump);
        return match.find() ? Integer.parseInt(match.group(1)) : -2;
    }

    public static boolean valid(String component, int expectedEnabled, int savedEnabled) {
        return ("com.google.android.apps.tv.launcherx/.home.HomeActivity"
                .equals(component) || "com.google.android.tvlauncher/.MainActivity"
                .equals(component)) && (expectedEnabled == 0 || expectedEnabled == 1)
                && (savedEnabled == -1 || savedEnabled == 0 || savedEnabled == 1);
    }
}
