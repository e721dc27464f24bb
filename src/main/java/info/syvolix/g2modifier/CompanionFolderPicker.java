package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/** Asks for the received-files folder; the answer arrives as request 71. */
final class CompanionFolderPicker {
    private CompanionFolderPicker() {}

    static void show(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 71);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No folder picker on this device", Toast.LENGTH_LONG).show();
        }
    }
}
