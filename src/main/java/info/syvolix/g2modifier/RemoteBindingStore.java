package info.syvolix.g2modifier;

import android.content.Context;

final class RemoteBindingStore {
    RemoteBindingStore(Context context) {
        throw new UnsupportedOperationException("pending #8");
    }

    void initializeInstallerDefaults(Context context) {
        throw new UnsupportedOperationException("pending #8");
    }
}
