package info.syvolix.g2modifier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** The autostart app's launch 30 s after boot, through an alarm that BootReceiver answers. */
final class AutostartLaunch {
    static final String ACTION = "info.syvolix.home.AUTOSTART";

    private AutostartLaunch() {}

    static void schedule(Context context) {
        if (!AutostartConfig.load(context).enabled) return;
        context.getSystemService(AlarmManager.class).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 30_000, PendingIntent.getBroadcast(context, 0,
                        new Intent(ACTION).setClass(context, BootReceiver.class), PendingIntent.FLAG_IMMUTABLE));
    }

    /** Nothing when autostart is off, the device is not trusted or the app is gone. */
    static void launch(Context context) {
        AutostartPolicy.Selection selection = AutostartConfig.load(context);
        if (!selection.enabled || !DeviceGuard.isTrusted(context)) return;
        Intent intent = context.getPackageManager().getLeanbackLaunchIntentForPackage(selection.packageName);
        if (intent == null) intent = context.getPackageManager().getLaunchIntentForPackage(selection.packageName);
        if (intent != null) SafeActivityLaunch.open(context, intent);
    }
}
