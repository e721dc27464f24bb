package info.syvolix.home;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

/** Draws app artwork to fill a tile. */
final class AppBannerDrawable extends Drawable {
    static Drawable forTile(Drawable artwork) { throw new UnsupportedOperationException("pending #3"); }

    @Override public void draw(Canvas canvas) { throw new UnsupportedOperationException("pending #3"); }

    @Override public void setAlpha(int alpha) { throw new UnsupportedOperationException("pending #3"); }

    @Override public void setColorFilter(ColorFilter filter) { throw new UnsupportedOperationException("pending #3"); }

    @Override public int getOpacity() { throw new UnsupportedOperationException("pending #3"); }
}
