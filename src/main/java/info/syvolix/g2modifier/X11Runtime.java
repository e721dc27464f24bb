/*
 * Feeds raw shell scripts to LocalAdbShell, prefixed by a line of variable assignments. It also
 * exposes the runtime part of the main X11 script in apply and restore modes, while the other X11
 * classes call script directly.
 */
package info.syvolix.g2modifier;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

/**
 * NEXON X11 only: keeps the overlay service and key watcher running in the background
 * (ctl_x11.sh, PART=runtime); restore gives the stock background rules back.
 */
final class X11Runtime {
    private X11Runtime() {}

    static void migrate(Context context) {
        if ("X11".equals(RemotePanelActions.profile())) script(context, R.raw.ctl_x11, "PART=runtime MODE=apply");
    }

    static void restore(Context context) {
        if ("X11".equals(RemotePanelActions.profile())) script(context, R.raw.ctl_x11, "PART=runtime MODE=restore");
    }

    /** Runs a raw script as the shell user after the variable assignments; throws when it fails. */
    static void script(Context context, int raw, String variables) {
        String text;
        try (InputStream in = context.getResources().openRawResource(raw);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            text = scanner.hasNext() ? scanner.next() : "";
        } catch (Exception unreadable) {
            throw new IllegalStateException("X11 script unreadable", unreadable);
        }
        // The assignments go on their own first line, such as "PART=runtime MODE=apply", so the
        // shell sets them before the script body runs.
        LocalAdbShell.Result result = LocalAdbShell.run(context, variables + "\n" + text);
        if (!result.ok()) throw new IllegalStateException("X11 script failed: " + result.output);
    }
}
