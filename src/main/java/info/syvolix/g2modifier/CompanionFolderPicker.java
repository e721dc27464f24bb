package info.syvolix.g2modifier;

import android.app.Activity;

/** Asks for the received-files folder; the answer arrives as request 71. */
final class CompanionFolderPicker {
    private CompanionFolderPicker() {}

    static void show(Activity activity) {
        throw new UnsupportedOperationException("pending #11");
    }
}
