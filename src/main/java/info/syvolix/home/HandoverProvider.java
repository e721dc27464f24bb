/*
 * Serves a ContentProvider that answers only call(); query, insert, delete and update throw. Each
 * call first requires a trusted device and a caller with uid 2000. The methods cover screensaver
 * setup and archive, desktop setup and status, remote restore, a rollback snapshot, and a nonce
 * handshake. State is kept in SharedPreferences: the rollback snapshot in home-control, the nonce
 * in handover, and the saver delay read from home-saver.
 */
package info.syvolix.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import info.syvolix.g2modifier.DesktopSetup;
import info.syvolix.g2modifier.DeviceGuard;
import info.syvolix.g2modifier.DreamControl;
import info.syvolix.g2modifier.HomeRollbackPolicy;

public final class HandoverProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!DeviceGuard.isTrusted(getContext())) throw new SecurityException("Unsupported device");
        // 2000 is the uid of the adb shell
        if (Binder.getCallingUid() != 2000)
            throw new SecurityException("ADB shell only");
        if ("tox-screensaver-setup".equals(method) || "tox-screensaver-archive".equals(method)) {
            // The screensaver work runs under this app's own identity instead of the shell's. The
            // finally block restores the caller identity even when setup throws.
            long caller = Binder.clearCallingIdentity();
            try {
                if ("tox-screensaver-archive".equals(method)) {
                    DreamControl.rememberForReinstall(getContext());
                    Bundle archived = new Bundle();
                    archived.putString("dream", "saved");
                    return archived;
                }
                // The stored delay, defaulting to 300, goes through SaverPolicy.delay before
                // installation.
                int minutes = SaverPolicy.delay(getContext().getSharedPreferences("home-saver", 0)
                        .getInt("delay", 300));
                Bundle result = new Bundle();
                // Only the exact arg "reinstall" turns reinstall on; any other value, including
                // null, leaves it off.
                result.putString("dream", DreamControl.installDefault(getContext(),
                        "reinstall".equals(arg), minutes));
                return result;
            } catch (Exception failure) {
                // Failures reach the shell as IllegalStateException, with the original exception
                // as the cause.
                throw new IllegalStateException("TOX5 screensaver setup failed", failure);
            } finally {
                Binder.restoreCallingIdentity(caller);
            }
        }
        if ("desktop-setup".equals(method)) return DesktopSetup.start(getContext());
        if ("desktop-status".equals(method)) return DesktopSetup.status(getContext());
        if ("restore-remotes".equals(method)) {
            DesktopSetup.restoreRemotes(getContext());
            return Bundle.EMPTY;
        }
        if ("read-rollback".equals(method)) {
            SharedPreferences control = getContext().getSharedPreferences("home-control", 0);
            Bundle rollback = new Bundle();
            rollback.putString("home", control.getString("stock-home", ""));
            // -2 marks a state that was never recorded, matching the default used when a snapshot
            // is prepared without extras.
            rollback.putInt("state", control.getInt("stock-state", -2));
            rollback.putInt("recovery", control.getInt("recovery-state", -2));
            return rollback;
        }

        SharedPreferences values = getContext().getSharedPreferences("handover", 0);
        if ("prepare-rollback".equals(method)) {
            // Without extras, the snapshot values become an empty home and -2 states, which
            // valid() then judges.
            String home = extras == null ? "" : extras.getString("home", "");
            int state = extras == null ? -2 :
                    HomeRollbackPolicy.stateValue(extras.get("state"));
            int recovery = extras == null ? -2 :
                    HomeRollbackPolicy.stateValue(extras.get("recovery"));
            if (!HomeRollbackPolicy.valid(home, state, recovery))
                throw new IllegalArgumentException("rollback snapshot");
            // commit() writes synchronously, so the snapshot is on disk before the shell gets its
            // reply.
            getContext().getSharedPreferences("home-control", 0).edit()
                    .putString("stock-home", home).putInt("stock-state", state)
                    .putInt("recovery-state", recovery).commit();
            return Bundle.EMPTY;
        } else if ("begin".equals(method)) {
            // The nonce must be exactly 32 lowercase hex characters. Storing it resets the
            // confirmed flag and opens a 60000 ms window.
            if (arg == null || !arg.matches("[a-f0-9]{32}"))
                throw new IllegalArgumentException("nonce");
            values.edit().putString("nonce", arg).putBoolean("confirmed", false)
                    .putLong("expires", System.currentTimeMillis() + 60000L).commit();
        } else if (!"status".equals(method)) throw new IllegalArgumentException("method");
        Bundle bundle = new Bundle();
        bundle.putString("nonce", values.getString("nonce", ""));
        // The confirmed flag counts only before expiry. A nonce begun at time t reads as
        // unconfirmed from t + 60000 ms onward.
        bundle.putBoolean("confirmed", values.getBoolean("confirmed", false) &&
                System.currentTimeMillis() < values.getLong("expires", 0));
        return bundle;
    }
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String sort){throw new UnsupportedOperationException();}
    @Override public String getType(Uri uri){return null;}
    @Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri,String selection,String[] args){throw new UnsupportedOperationException();}
    @Override public int update(Uri uri,ContentValues values,String selection,String[] args){throw new UnsupportedOperationException();}
}
