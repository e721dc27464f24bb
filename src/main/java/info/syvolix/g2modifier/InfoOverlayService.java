package info.syvolix.g2modifier;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The foreground overlay service. alive is true from onCreate until onDestroy, so status reads
 * see whether the service is really running.
 */
public final class InfoOverlayService extends Service {
    static volatile boolean alive;

    @Override public void onCreate() {
        super.onCreate();
        alive = true;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        throw new UnsupportedOperationException("pending #8");
    }

    @Override public void onDestroy() {
        alive = false;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
