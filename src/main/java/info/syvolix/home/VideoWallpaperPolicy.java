/*
 * Maps a stored video wallpaper value to "off", "custom" or one of the preset names, so that the
 * rest of the code only ever sees a known mode.
 */
package info.syvolix.home;

/**
 * Normalizes the stored video wallpaper choice ("off", "custom" or a preset mode).
 */
final class VideoWallpaperPolicy {
    /** The preset videos; each has its still in assets/video-wallpapers/<mode>.jpg. */
    static final String[] PRESETS = {"aurora", "ocean", "fireplace"};

    private VideoWallpaperPolicy() {}

    /** Anything unknown, including null, reads as "off". */
    static String mode(String value) {
        // Comparing from the literal keeps a null value from throwing.
        if ("custom".equals(value)) return value;
        for (String preset : PRESETS) if (preset.equals(value)) return preset;
        return "off";
    }
}
