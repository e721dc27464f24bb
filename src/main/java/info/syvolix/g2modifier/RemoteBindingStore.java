package info.syvolix.g2modifier;

import android.content.Context;

final class RemoteBindingStore {
    RemoteBindingStore(Context context) {
    }

    void initializeInstallerDefaults(Context context) {
    }
}
