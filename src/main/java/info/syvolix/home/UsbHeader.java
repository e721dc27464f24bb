/*
 * Shows a header button while removable storage is mounted and opens that volume's root in the
 * system files screen when clicked. MainActivity calls bind() once to insert the button, start()
 * and stop() while Home is shown, and close() at the end. Visibility is recomputed from the
 * StorageManager volume list on bind, on start, on each media broadcast and before opening. All
 * state lives on the activity's main thread.
 */
package info.syvolix.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Header button shown while removable storage is mounted. */
final class UsbHeader {
    private final MainActivity activity;
    private Button button;
    /**
     * Guards against registering twice and against unregistering a receiver that was never
     * registered, which Android rejects with an exception.
     */
    private boolean listening;
    private final BroadcastReceiver media = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refresh(); }
    };

    UsbHeader(MainActivity activity) { this.activity = activity; }

    /** Adds the (hidden until mounted) button at the start of the header actions. */
    void bind(LinearLayout actions) {
        button = Ui.button(activity, activity.getString(R.string.usb_storage), this::open);
        button.setTag("top:usb");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Ui.dp(activity, Appearance.size(activity, 42, 2)));
        // The margin is 8 raw pixels, not dp.
        params.setMargins(8, 0, 0, 0);
        // Index 0 places the button before the existing header actions.
        actions.addView(button, 0, params);
        refresh();
    }

    /** Follows mounts and removals while Home is shown. */
    void start() {
        if (!listening) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            // Media broadcasts carry a file: URI, and without this scheme the filter would match
            // none of them.
            filter.addDataScheme("file");
            activity.registerReceiver(media, filter);
            listening = true;
        }
        // Refreshing here catches mounts and removals that happened while the receiver was
        // unregistered.
        refresh();
    }

    void stop() {
        if (listening) activity.unregisterReceiver(media);
        listening = false;
    }

    void close() {
        stop();
        // With the button gone, a late broadcast makes refresh() do nothing.
        button = null;
    }

    private StorageVolume mounted() {
        // Takes the first volume that is both removable and mounted; internal storage is skipped
        // because it is not removable.
        for (StorageVolume volume : activity.getSystemService(StorageManager.class).getStorageVolumes())
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()))
                return volume;
        return null;
    }

    private void refresh() {
        if (button != null) button.setVisibility(mounted() == null ? View.GONE : View.VISIBLE);
    }

    /** Opens the volume's root in the system's files screen. */
    private void open() {
        StorageVolume volume = mounted();
        // If the volume disappeared after the button was shown, the button is hidden instead of
        // opening anything.
        if (volume == null) { refresh(); return; }
        try {
            // The root URI is built from the external storage documents authority and the volume's
            // UUID, and NEW_TASK opens the files screen in its own task.
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(
                    DocumentsContract.buildRootUri("com.android.externalstorage.documents",
                            volume.getUuid()), DocumentsContract.Root.MIME_TYPE_ITEM)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception failure) {
            // Any failure to start the screen, such as no activity handling it, ends in a short
            // toast.
            activity.toast(R.string.unavailable);
        }
    }
}
