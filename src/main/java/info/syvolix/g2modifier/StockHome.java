package info.syvolix.g2modifier;

import android.content.Context;

final class StockHome {
    private StockHome() {}

    static LocalAdbShell.Result restore(Context context) {
        throw new UnsupportedOperationException("pending #7");
    }
}
