package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;

/** Gives HOME back to the stock launcher that HandoverProvider's prepare-rollback recorded. */
final class StockHome {
    private static final String[] LAUNCHERS = {
            "com.google.android.apps.tv.launcherx", "com.google.android.tvlauncher"};

    private StockHome() {}

    /**
     * Puts the stock launcher back in its saved enabled state (recovery-state is the other stock
     * launcher's, -1 when it had none), selects it as HOME, starts it, and then confirms all of
     * it with HomeRollbackPolicy.verified on the device's own answers.
     */
    static LocalAdbShell.Result restore(Context context) {
        SharedPreferences control = context.getSharedPreferences("home-control", Context.MODE_PRIVATE);
        String home = control.getString("stock-home", "");
        int state = control.getInt("stock-state", -2), recovery = control.getInt("recovery-state", -2);
        if (!HomeRollbackPolicy.valid(home, state, recovery))
            return new LocalAdbShell.Result(1, "No stock HOME snapshot: run the setup's prepare-rollback first");
        String stock = home.substring(0, home.indexOf('/'));
        String other = LAUNCHERS[0].equals(stock) ? LAUNCHERS[1] : LAUNCHERS[0];
        LocalAdbShell.Result applied = RtG2Actions.shell(context, enable(stock, state)
                + (recovery == -1 ? "" : " && " + enable(other, recovery))
                + " && cmd package set-home-activity " + home + " >/dev/null"
                + " && am start -W -a android.intent.action.MAIN -c android.intent.category.HOME >/dev/null");
        if (!applied.ok()) return applied;
        LocalAdbShell.Result answers = RtG2Actions.shell(context, "sleep 1; echo __HOME__; "
                + "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME; "
                + "echo __WINDOW__; dumpsys window | grep mCurrentFocus; "
                + "echo __STOCK__; dumpsys package " + stock + " | grep 'User 0:'; "
                + "echo __RECOVERY__; dumpsys package " + other + " | grep 'User 0:'; true");
        if (!answers.ok()) return answers;
        return HomeRollbackPolicy.verified(answers.output, home, state, recovery)
                ? new LocalAdbShell.Result(0, "Stock HOME restored: " + home)
                : new LocalAdbShell.Result(1, "Stock HOME not verified: the device does not show " + home + " as HOME");
    }

    private static String enable(String pkg, int state) {
        return "pm " + (state == 1 ? "enable " : "default-state ") + pkg + " >/dev/null";
    }
}
