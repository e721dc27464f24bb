package info.syvolix.g2modifier;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Installs an APK bundled in the assets through the shell's package installer. */
final class AssetApkInstaller {
    private AssetApkInstaller() {}

    /**
     * The APK is copied where the shell user can read it (the app's external cache), then into
     * /data/local/tmp for pm; the copies are removed afterwards. Only pm's "Success" counts.
     */
    static LocalAdbShell.Result install(Context context, String asset) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File copy = new File(dir, new File(asset).getName());
        try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(copy)) {
            byte[] chunk = new byte[65536];
            for (int size; (size = in.read(chunk)) != -1;) out.write(chunk, 0, size);
        } catch (Exception error) {
            copy.delete();
            return new LocalAdbShell.Result(1, "Cannot read " + asset + ": " + error.getMessage());
        }
        String staged = "/data/local/tmp/syvolix-" + copy.getName();
        try {
            LocalAdbShell.Result result = RtG2Actions.shell(context, "cp '" + copy.getAbsolutePath() + "' " + staged
                    + " && pm install -r " + staged + "; status=$?; rm -f " + staged + "; [ $status -eq 0 ]");
            if (result.ok() && result.output.contains("Success")) return result;
            return new LocalAdbShell.Result(result.ok() ? 1 : result.code, result.output.isEmpty() ? "Install failed" : result.output);
        } finally {
            copy.delete();
        }
    }
}
