/*
 * Wraps wide artwork so that it covers a tile's bounds, and leaves icons untouched. forTile
 * chooses between the two by aspect ratio, and draw does the cover-and-crop scaling.
 */
package info.syvolix.home;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Draws app artwork to fill a tile. */
final class AppBannerDrawable extends Drawable {
    private final Drawable banner;

    private AppBannerDrawable(Drawable banner) { this.banner = banner; }

    /**
     * Wide artwork (a TV banner, at least 3:2) fills the tile cropped to its shape; icons are shown
     * as they are.
     */
    static Drawable forTile(Drawable artwork) {
        // A wrapper is never wrapped again, so forTile can safely be called on its own result.
        if (artwork == null || artwork instanceof AppBannerDrawable) return artwork;
        int width = artwork.getIntrinsicWidth(), height = artwork.getIntrinsicHeight();
        // This is the integer form of width/height >= 1.5. 320x180 gives 640 >= 540 and is
        // wrapped, while 192x192 gives 384 < 576 and is returned as it is; unknown sizes (-1 or 0)
        // are never wrapped.
        return width > 0 && height > 0 && width * 2 >= height * 3
                ? new AppBannerDrawable(artwork) : artwork;
    }

    /** Scales the banner to cover the bounds and centres it, cutting off what overhangs. */
    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        // The larger of the two ratios makes both sides at least fill the bounds. A 320x180 banner
        // in 200x100 bounds takes max(0.625, 0.556) = 0.625, which gives 200x113.
        float scale = Math.max(bounds.width() / (float) banner.getIntrinsicWidth(),
                bounds.height() / (float) banner.getIntrinsicHeight());
        int width = Math.round(banner.getIntrinsicWidth() * scale);
        int height = Math.round(banner.getIntrinsicHeight() * scale);
        int left = bounds.left + (bounds.width() - width) / 2;
        // The offset is negative when the banner overhangs: 100 - 113 = -13 halves to -6, so the
        // banner starts 6 px above the tile.
        int top = bounds.top + (bounds.height() - height) / 2;
        banner.setBounds(left, top, left + width, top + height);
        canvas.save();
        // The clip, which restore undoes afterwards, hides whatever overhangs the tile.
        canvas.clipRect(bounds);
        banner.draw(canvas);
        canvas.restore();
    }

    /** The tile's size, so an ImageView fitting it does not shrink the banner. */
    @Override public int getIntrinsicWidth() { return -1; }

    @Override public int getIntrinsicHeight() { return -1; }

    @Override public void setAlpha(int alpha) { banner.setAlpha(alpha); }

    @Override public void setColorFilter(ColorFilter filter) { banner.setColorFilter(filter); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
