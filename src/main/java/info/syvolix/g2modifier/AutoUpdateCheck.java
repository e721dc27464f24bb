package info.syvolix.g2modifier;

import android.app.Activity;

import java.util.function.BooleanSupplier;

/** Offers newer releases on Home while idle says Home is idle. */
public final class AutoUpdateCheck {
    public AutoUpdateCheck(Activity activity, BooleanSupplier idle) {
        throw new UnsupportedOperationException("pending #9");
    }

    public void resume() {
        throw new UnsupportedOperationException("pending #9");
    }

    public void pause() {
        throw new UnsupportedOperationException("pending #9");
    }

    public void dismissOffer() {
        throw new UnsupportedOperationException("pending #9");
    }

    public void close() {
        throw new UnsupportedOperationException("pending #9");
    }
}
