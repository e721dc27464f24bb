package info.syvolix.g2modifier;

import android.content.Context;

final class CompanionCursor {
    CompanionCursor(Context context) {
        throw new UnsupportedOperationException("pending #11");
    }

    void move(int x, int y) {
        throw new UnsupportedOperationException("pending #11");
    }

    void hide() {
        throw new UnsupportedOperationException("pending #11");
    }

    void hideBeforeClick() {
        throw new UnsupportedOperationException("pending #11");
    }

    void close() {
        throw new UnsupportedOperationException("pending #11");
    }
}
