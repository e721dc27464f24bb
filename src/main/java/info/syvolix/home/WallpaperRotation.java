/*
 * Holds a gallery rotation and converts it to and from the stored text. Time is divided into fixed
 * periods counted from the epoch, so the shown scene depends only on the clock and the base index.
 * Any two starts at the same moment pick the same scene. nextDelay() tells callers when the next
 * change is due.
 */
package info.syvolix.home;

/**
 * A gallery rotation for the home backdrop: a theme, the starting file and the minutes per slot.
 * Stored as "theme|file|minutes"; slots are counted from the epoch so every start agrees.
 */
final class WallpaperRotation {
    String theme;
    String file;
    int minutes;

    private WallpaperRotation() {}

    static WallpaperRotation of(String theme, String file, int minutes) {
        WallpaperRotation rotation = new WallpaperRotation();
        // Negative minutes are stored as 0, which means a fixed image.
        rotation.theme = theme; rotation.file = file; rotation.minutes = Math.max(0, minutes);
        return rotation;
    }

    /**
     * Returns null when the stored value holds no rotation.
     */
    static WallpaperRotation parse(String value) {
        if (value == null) return null;
        // The limit of -1 keeps trailing empty fields, so "clock|a.jpg|" splits into three parts
        // and then fails the number parse. An empty file field, as in "clock||5", is accepted.
        String[] parts = value.split("\\|", -1);
        if (parts.length != 3 || parts[0].isEmpty()) return null;
        try {
            int minutes = Integer.parseInt(parts[2]);
            return minutes < 0 ? null : of(parts[0], parts[1], minutes);
        } catch (NumberFormatException flawed) {
            return null;
        }
    }

    String encode() {
        return theme + "|" + file + "|" + minutes;
    }

    /** 0 for a fixed image (minutes 0), otherwise the number of whole periods since the epoch. */
    long slot(long now) {
        // With 15 minutes the period is 900000 ms, so now = 1800000 falls in slot 2. A negative
        // now counts as 0.
        return minutes <= 0 ? 0 : Math.max(0, now) / (minutes * 60_000L);
    }

    /** Milliseconds to the start of the next slot, at least 1. */
    long nextDelay(long now) {
        // With 15 minutes and now = 2000000, slot 2 ends at 3 × 900000 = 2700000, which gives
        // 700000. With minutes 0 the product is 0, so the result is 1.
        return Math.max(1, (slot(now) + 1) * minutes * 60_000L - now);
    }

    /** The scene shown now: base advanced by one per slot, wrapping around size. */
    int index(int base, int size, long now) {
        // floorMod keeps the result non-negative even for a negative base. For example, base 3,
        // size 5 and slot 4 give 7 mod 5 = 2.
        return size <= 0 ? 0 : (int) Math.floorMod(base + slot(now), (long) size);
    }
}
