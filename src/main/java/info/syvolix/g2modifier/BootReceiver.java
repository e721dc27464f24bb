package info.syvolix.g2modifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Boot: schedules the autostart app's launch; the alarm's broadcast then launches it. */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) AutostartLaunch.schedule(context);
        else if (AutostartLaunch.ACTION.equals(intent.getAction())) AutostartLaunch.launch(context);
    }
}
