package info.syvolix.home;

/**
 * Picks the BitmapFactory sample factor for an image shown on a display.
 */
final class WeatherPhotoPolicy {
    private WeatherPhotoPolicy() {}

    static int sample(int width, int height, int targetWidth, int targetHeight) {
        throw new UnsupportedOperationException("pending #4");
    }
}
