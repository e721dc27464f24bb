/*
 * Normalizes screensaver settings read from storage. Unknown themes fall back to "clock", idle
 * times snap to a fixed set, slide times are clamped, video links are reduced to an 11-character
 * id, and image decode sizes are derived. Every method is static and depends only on its arguments
 * and the constant tables.
 */
package info.syvolix.home;

import java.net.URI;

/**
 * Screensaver settings rules.
 */
final class SaverPolicy {
    /**
     * Parallel by index to SaverSettingsActivity.themes().
     */
    static final String[] THEMES = {"clock", "currencies", "stocks", "crypto", "nature", "space",
            "steampunk", "industrial", "youtube", "cyberpunk", "weather", "all"};
    /**
     * Idle times in seconds (2, 5, 10, 15 and 30 minutes). They are kept in ascending order
     * because delay() relies on that order to settle ties.
     */
    private static final int[] DELAYS = {120, 300, 600, 900, 1800};

    private SaverPolicy() {}

    /**
     * Returns the table's own string, or "clock" when the value is null or unknown; calling equals
     * on the table entry keeps a null value from throwing.
     */
    static String theme(String value) {
        for (String theme : THEMES) if (theme.equals(value)) return theme;
        return "clock";
    }

    /**
     * The nearest idle time DreamControl accepts (2, 5, 10, 15 or 30 minutes); a tie takes the
     * shorter one.
     */
    static int delay(int seconds) {
        int best = DELAYS[0];
        // The long casts keep the subtraction from overflowing for extreme inputs. The strict <
        // keeps the earlier, shorter entry on a tie: 450 is 150 away from both 300 and 600, so 300
        // is returned.
        for (int value : DELAYS) if (Math.abs((long) value - seconds) < Math.abs((long) best - seconds)) best = value;
        return best;
    }

    static int slideSeconds(int seconds) {
        // Clamps to 30..300 seconds, so 10 becomes 30 and 1000 becomes 300.
        return Math.max(30, Math.min(300, seconds));
    }

    /**
     * Returns "" when the link is not an HTTPS YouTube video link.
     */
    static String youtubeId(String link) {
        try {
            URI uri = new URI(link);
            // String.valueOf turns a null host or path into the text "null", which matches no
            // accepted host, so later calls never see null.
            String host = String.valueOf(uri.getHost()).toLowerCase(java.util.Locale.ROOT), path = String.valueOf(uri.getPath()), id = "";
            // Only plain https links pass; embedded user info or an explicit port is rejected.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getPort() != -1) return "";
            // For the short host, the id is the whole path after the slash. An empty path makes
            // substring throw, and the catch below turns that into "".
            if (host.equals("youtu.be")) id = path.substring(1);
            else if (host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("m.youtube.com")) {
                if (path.equals("/watch") && uri.getRawQuery() != null)
                    for (String pair : uri.getRawQuery().split("&")) if (pair.startsWith("v=")) id = pair.substring(2);
                for (String prefix : new String[]{"/embed/", "/shorts/", "/live/"})
                    if (path.startsWith(prefix)) id = path.substring(prefix.length());
            }
            // Exactly 11 letters, digits, '_' or '-'; anything else gives "".
            return id.matches("[A-Za-z0-9_-]{11}") ? id : "";
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Returns {width, height}: the image scaled to cover the target without upscaling. A
     * constrained device caps the target at 1920×1080.
     */
    static int[] decodeSize(int width, int height, int targetWidth, int targetHeight, boolean constrained) {
        // A missing or invalid source size yields a 1×1 result.
        if (width <= 0 || height <= 0) return new int[]{1, 1};
        // A zero or negative target falls back to 1920×1080.
        double tw = targetWidth > 0 ? targetWidth : 1920, th = targetHeight > 0 ? targetHeight : 1080;
        // Scales the target so its long side is at most 1920 and its short side at most 1080,
        // never enlarging it: a 3840×2160 target becomes 1920×1080, while a 1080×1920 target is
        // kept.
        if (constrained) { double cap = Math.min(1, Math.min(1920 / Math.max(tw, th), 1080 / Math.min(tw, th))); tw *= cap; th *= cap; }
        // The larger ratio makes the image cover the target, capped at 1 so it is never enlarged:
        // 4000×3000 into 1920×1080 gives max(0.48, 0.36) = 0.48, which is 1920×1440.
        double scale = Math.min(1, Math.max(tw / width, th / height));
        return new int[]{Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale))};
    }
}
