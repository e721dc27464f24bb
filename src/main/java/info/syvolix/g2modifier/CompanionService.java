package info.syvolix.g2modifier;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/** The LAN service a paired phone uses. */
public final class CompanionService extends Service {
    static volatile boolean running;
    static volatile String status = "";

    /**
     * Starts the service again on Home resume while the stored enabled flag is set; stopAccess
     * clears that flag, so stopped access stays stopped.
     */
    public static void resumeEnabled(Context context) {
        if (!CompanionIdentity.prefs(context).getBoolean("enabled", false)) return;
        try {
            context.startForegroundService(new Intent(context, CompanionService.class));
        } catch (RuntimeException error) {
            Log.w("TZ-COMPANION", "Companion service unavailable", error);
        }
    }

    static void stopAccess(Context context) {
        throw new UnsupportedOperationException("pending #11");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        throw new UnsupportedOperationException("pending #11");
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
