/*
 * Computes the power-of-two decode sample factor, so a large image is read no larger than the
 * display needs.
 */
package info.syvolix.home;

/**
 * Picks the BitmapFactory sample factor for an image shown on a display.
 */
final class WeatherPhotoPolicy {
    private WeatherPhotoPolicy() {}

    /**
     * The largest power of two that keeps both sides at least as large as the target, e.g. a
     * 7680x4320 image on a 1920x1080 display gives 4. Unknown sizes give 1.
     */
    static int sample(int width, int height, int targetWidth, int targetHeight) {
        int sample = 1;
        if (width <= 0 || height <= 0 || targetWidth <= 0 || targetHeight <= 0) return sample;
        while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) sample *= 2;
        return sample;
    }
}
