package info.syvolix.g2modifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * After boot: the overlay service while activated, and the autostart app's launch 30 s later (its
 * alarm comes back here). NAVIGATE_REMOTE_BUTTONS: the remote-buttons page.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if ("info.syvolix.home.NAVIGATE_REMOTE_BUTTONS".equals(intent.getAction())) {
            // With Accessibility on, the open Settings is walked to its page; otherwise the app's own.
            if (RemoteKeysService.connected) RemoteKeysService.navigate();
            else context.startActivity(new Intent(context, RemoteButtonsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        if (AutostartLaunch.ACTION.equals(intent.getAction())) AutostartLaunch.launch(context);
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        AutostartLaunch.schedule(context);
        if (context.getSharedPreferences("home-control", Context.MODE_PRIVATE).getBoolean("activated", false)
                && Settings.canDrawOverlays(context) && DeviceGuard.isTrusted(context)) {
            context.startForegroundService(new Intent(context, InfoOverlayService.class));
        }
    }
}
