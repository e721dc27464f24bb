package info.syvolix.g2modifier;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DesktopSetup {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static volatile String state = "idle";
    private static volatile String detail = "";
    private static final RemoteSetupGate transactions = new RemoteSetupGate();

    private DesktopSetup() {}

    /**
     * A second call while running only reports status. The generation ties this attempt to the
     * gate so a later restore can void its result.
     */
    public static synchronized Bundle start(Context context) {
        if ("running".equals(state)) return status(context);
        Context app = context.getApplicationContext();
        int generation = transactions.begin();
        state = "running";
        detail = "Confirm Android debugging on the TV if prompted";
        worker.execute(() -> {
            try {
                if (!DeviceGuard.isTrusted(app)
                    || app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED
                    || !Settings.canDrawOverlays(app))
                    throw new IllegalStateException("Required permissions missing");
                LocalAdbShell.Result proof = LocalAdbShell.run(app, "id");
                // uid 2000 is the Android shell user, showing the local ADB connection is
                // authorized.
                if (!proof.ok() || !proof.output.contains("uid=2000"))
                    throw new IllegalStateException("Authorize local ADB on TV; " + proof.output);
                transactions.run(generation, () -> activateOwnership(app));
            } catch (Exception error) {
                recordFailure(generation, error);
            }
        });
        return status(context);
    }

    static void activateLocal(Context app, RemoteSetupGate.Action grant) throws Exception {
        int generation = transactions.begin();
        try {
            grant.run();
            // A false result means a restore began after this generation, so the activation did
            // not happen.
            if (!transactions.run(generation, () -> activateOwnership(app))) {
                throw new CancellationException(
                    "Activation cancelled by restoration");
            }
        } catch (Exception error) {
            recordFailure(generation, error);
            throw error;
        }
    }

    /**
     * Routed through the gate so a failure from a superseded attempt cannot overwrite newer state.
     */
    private static void recordFailure(int generation, Exception error) {
        try {
            transactions.run(generation, () -> {
                detail = error.getClass().getSimpleName() + ": " + error.getMessage();
                state = "error";
            });
        } catch (Exception ignored) {
        }
    }

    private static void activateOwnership(Context app) throws Exception {
        for (String legacyPackage : new String[]{
            "info.syvolix.g2modifier",
            "info.syvolix.steshmodifier"
        }) {
            // An installed legacy package is force-stopped only after its single signer matches
            // the expected digest. The X11 profile skips the stop.
            if (UpdateClient.installedVersionCode(app, legacyPackage) > 0L) {
                PackageInfo legacy = app.getPackageManager()
                    .getPackageInfo(legacyPackage, PackageManager.GET_SIGNING_CERTIFICATES);
                Signature[] signers = legacy.signingInfo == null ? null :
                    legacy.signingInfo.getApkContentsSigners();
                if (signers == null || signers.length != 1) {
                    throw new SecurityException("Legacy signer missing");
                }
                byte[] raw = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
                StringBuilder actual = new StringBuilder();
                for (byte value : raw) actual.append(String.format(Locale.ROOT, "%02X", value & 255));
                if (!"A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E".equals(actual.toString())) {
                    throw new SecurityException("Legacy signer mismatch");
                }
                LocalAdbShell.Result stopped = "X11".equals(RemotePanelActions.profile())
                    ? new LocalAdbShell.Result(0, "")
                    : LocalAdbShell.run(app, "am force-stop --user 0 " + legacyPackage);
                if (!stopped.ok()) throw new IllegalStateException("Legacy listener could not stop");
            }
        }
        new RemoteBindingStore(app).initializeInstallerDefaults(app);
        X11LegacyMigration.suspend(app);
        X11AppBundleMigration.run(app, false);
        X11Runtime.migrate(app);
        X11RemoteSetup.run(app, false);
        LegacyRemoteMigration.suspend(app);
        // commit rather than apply so a failed write aborts before the service starts.
        if (!app.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit()
                .putBoolean("activated", true).commit()) {
            throw new IllegalStateException("Cannot save control activation");
        }
        app.startForegroundService(new Intent(app, InfoOverlayService.class));
        detail = "Local ADB and control activated";
        state = "ready";
    }

    public static void restoreRemotes(Context context) {
        // Only the G2 and X11 profiles have remote ownership to give back.
        if (!"G2".equals(RemotePanelActions.profile())
                && !"X11".equals(RemotePanelActions.profile())) return;
        try {
            transactions.restore(() -> {
                if ("X11".equals(RemotePanelActions.profile())) {
                    // The X11 activation flag is cleared first; a failed write aborts before any
                    // service is stopped or setting is restored.
                    if (!context.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit()
                            .putBoolean("activated", false).commit()) {
                        throw new IllegalStateException("Cannot release X11 control");
                    }
                    context.stopService(new Intent(context, InfoOverlayService.class));
                    X11Runtime.restore(context);
                    X11RemoteSetup.run(context, true);
                    X11AppBundleMigration.run(context, true);
                }
                LegacyRemoteMigration.restore(context);
                X11LegacyMigration.restore(context);
                state = "idle";
                detail = "Stock remote ownership restored";
            });
        } catch (Exception error) {
            // The restore voided any running activation, so its state is settled here.
            detail = "Remote restoration failed: " + error.getMessage();
            state = "error";
            throw new IllegalStateException("Remote restoration failed", error);
        }
    }

    public static Bundle status(Context context) {
        Bundle bundle = new Bundle();
        // "ready" is reported as "starting" until both the overlay service and the key watcher are
        // up.
        String effectiveState = "ready".equals(state)
                && (!InfoOverlayService.alive || !LocalAdbKeyWatcher.connected)
                ? "starting" : state;
        bundle.putString("state", effectiveState);
        bundle.putBoolean("service", InfoOverlayService.alive);
        bundle.putBoolean("remoteBound", RemoteKeysService.connected);
        bundle.putBoolean("watcher", LocalAdbKeyWatcher.connected);
        bundle.putBoolean("xiaomiVoiceWatcher", XiaomiVoiceWatcher.connected);
        bundle.putBoolean("nativeBlue", RemotePanelActions.ownsNativeBlue(context));
        bundle.putString("detail", detail);
        bundle.putBoolean("overlay", OverlayUpdateRecovery.ownPermission(context));
        bundle.putBoolean("activated",
            context.getSharedPreferences("home-control", Context.MODE_PRIVATE)
                .getBoolean("activated", false));
        return bundle;
    }
}
