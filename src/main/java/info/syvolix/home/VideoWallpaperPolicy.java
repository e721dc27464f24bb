package info.syvolix.home;

/**
 * Normalizes the stored video wallpaper choice ("off", "custom" or a preset mode).
 */
final class VideoWallpaperPolicy {
    private VideoWallpaperPolicy() {}

    static String mode(String value) {
        throw new UnsupportedOperationException("pending #4");
    }
}
