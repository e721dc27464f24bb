package info.syvolix.g2modifier;

import android.content.Context;

final class AssetApkInstaller {
    private AssetApkInstaller() {}

    static LocalAdbShell.Result install(Context context, String asset) {
        throw new UnsupportedOperationException("pending #7");
    }
}
