/*
 * Keeps a small local event log and builds diagnostic reports. event appends timestamped lines
 * through one background thread into a log file that rotates to a single old copy. collect gathers
 * app, device, network and screensaver state together with the last 200 log lines, passing each
 * value through DiagnosticPolicy.redact. export writes a report to a cache file, and send posts it
 * and returns a receipt id. LOCK keeps log rotation and writing apart from collect's reading.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeDiagnostics {
    /**
     * Shared by the log writer and collect, so reading never sees a half-rotated or half-written
     * file.
     */
    private static final Object LOCK = new Object();
    /**
     * One daemon thread with a 128-slot queue; when the queue is full, DiscardPolicy drops events
     * silently instead of blocking the caller.
     */
    private static final ThreadPoolExecutor LOG = new ThreadPoolExecutor(1, 1,
            30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128), runnable -> {
        Thread thread = new Thread(runnable, "home-diagnostic-log");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.DiscardPolicy());

    static {
        // Lets the single thread end after 30 idle seconds, so an idle log holds no thread.
        LOG.allowCoreThreadTimeOut(true);
    }

    private HomeDiagnostics() {}

    public static void event(Context context, String name, long duration) {
        // Names outside 1–48 lowercase letters or underscores are dropped without error.
        if (name == null || !name.matches("[a-z_]{1,48}")) return;
        Context app = context.getApplicationContext();
        // The time is taken on the caller's thread, so queue delay does not shift the logged time.
        long at = System.currentTimeMillis();
        LOG.execute(() -> {
            synchronized (LOCK) {
                try {
                    File dir = new File(app.getFilesDir(), "home-diagnostics");
                    if (!dir.isDirectory() && !dir.mkdirs()) return;
                    File current = new File(dir, "events.log");
                    File old = new File(dir, "events.old");
                    // Rotation happens once the file passes 32768 bytes, so it can overshoot by
                    // one line; if the delete or rename fails, the event is dropped.
                    if (current.length() > 32768) {
                        if (old.exists() && !old.delete()) return;
                        if (!current.renameTo(old)) return;
                    }
                    // Duration is clamped to -1..3600000, e.g. 5000000 logs "3600000ms" and -50
                    // logs "-1ms".
                    String line = Instant.ofEpochMilli(at) + " " + name + " "
                            + Math.max(-1, Math.min(duration, 3600000L))
                            + "ms\n";
                    try (FileOutputStream out = new FileOutputStream(current, true)) {
                        out.write(line.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException ignored) {
                    // Local diagnostics is best-effort and never affects the launcher.
                }
            }
        });
    }

    static JSONObject collect(Context context) throws Exception {
        JSONObject report = new JSONObject();
        report.put("schema", 1);
        report.put("created", System.currentTimeMillis());
        JSONObject state = new JSONObject();
        PackageInfo app = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        // Each value goes through put, so numbers and booleans end up as redacted strings.
        put(state, "home", app.versionName + " (" + app.getLongVersionCode() + ")");
        put(state, "model", DeviceLabel.current());
        put(state, "profile", RemotePanelActions.profile());
        put(state, "android", Build.VERSION.RELEASE + " / SDK " + Build.VERSION.SDK_INT);
        put(state, "firmware", Build.DISPLAY);
        put(state, "control", context.getSharedPreferences("home-control", Context.MODE_PRIVATE)
                .getBoolean("activated", false));
        put(state, "overlay_permission", Settings.canDrawOverlays(context));
        put(state, "overlay_service", InfoOverlayService.alive);
        put(state, "remote_bound", RemoteKeysService.connected);
        AdditionalRemoteStore remotes = new AdditionalRemoteStore(context);
        int enabled = 0, ur02 = 0;
        for (String label : remotes.saved()) {
            JSONObject profile = remotes.read(label);
            // A profile without an "enabled" field counts as enabled; unreadable profiles are
            // skipped.
            if (profile == null || !profile.optBoolean("enabled", true)) continue;
            enabled++;
            if (profile.optBoolean("ur02")) ur02++;
        }
        put(state, "extra_remotes_enabled", enabled);
        put(state, "ur02_enabled", ur02);
        // Integer division into whole mebibytes, e.g. 5 000 000 000 bytes gives 4768.
        put(state, "free_mb", context.getFilesDir().getUsableSpace() / 1048576);
        put(state, "uptime_seconds", SystemClock.elapsedRealtime() / 1000);
        ConnectivityManager networks = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = networks == null
                ? null : networks.getNetworkCapabilities(networks.getActiveNetwork());
        // Ethernet is checked before Wi‑Fi; anything without capabilities is reported as
        // "offline".
        put(state, "network", network == null ? "offline"
                : network.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                : network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : "other");
        put(state, "internet_validated", network != null
                && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        for (String pkg : new String[]{"ua.tvsearch.app", "info.syvolix.g2svision"}) {
            // A failed lookup is recorded as "not_installed".
            try {
                PackageInfo info = context.getPackageManager()
                        .getPackageInfo(pkg, 0);
                put(state, pkg, info.versionName + " ("
                        + info.getLongVersionCode() + ")");
            } catch (Exception ignored) {
                put(state, pkg, "not_installed");
            }
        }
        LocalAdbShell.Result adb = LocalAdbShell.run(context, "echo HOME_DIAGNOSTIC_OK");
        // True only when the command succeeds and its echoed marker appears in the output.
        put(state, "local_adb", adb.ok() && adb.output.contains("HOME_DIAGNOSTIC_OK"));
        LocalAdbShell.Result saver = LocalAdbShell.run(context,
                "settings get secure screensaver_components");
        put(state, "screensaver", saver.ok() && saver.output.trim().equals(
                DreamControl.COMPONENT) ? "HOME_DREAM" : "system_or_unavailable");
        report.put("state", state);

        JSONArray events = new JSONArray();
        synchronized (LOCK) {
            List<String> lines = new ArrayList<>();
            // The old file is read before the current one, so lines stay in time order; a file
            // over 65536 bytes is skipped whole.
            for (String name : new String[]{"events.old", "events.log"}) {
                File file = new File(new File(context.getFilesDir(),
                        "home-diagnostics"), name);
                if (!file.isFile() || file.length() > 65536) continue;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) lines.add(line);
                }
            }
            // Keeps the newest 200 lines, e.g. 270 lines start at index 70.
            for (int i = Math.max(0, lines.size() - 200); i < lines.size(); i++)
                events.put(DiagnosticPolicy.redact(lines.get(i)));
        }
        report.put("events", events);
        return report;
    }

    private static void put(JSONObject object, String key, Object value) throws JSONException {
        object.put(key, DiagnosticPolicy.redact(String.valueOf(value)));
    }

    static File export(Context context, JSONObject report) throws Exception {
        File dir = new File(context.getCacheDir(), "diagnostics");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Export directory");
        File[] old = dir.listFiles();
        // Removes this class's report files older than seven days; a failed delete is ignored.
        if (old != null) for (File file : old)
            if (file.getName().matches("home-report-[0-9]+\\.json")
                    && System.currentTimeMillis() - file.lastModified() > TimeUnit.DAYS.toMillis(7))
                file.delete();

        File output = new File(dir, "home-report-" + System.currentTimeMillis() + ".json");
        byte[] data = report.toString(2).getBytes(StandardCharsets.UTF_8);
        // The size is checked before the output file is opened, so an oversized report leaves no
        // file behind.
        if (data.length > 131072) throw new IOException("Report too large");
        try (FileOutputStream out = new FileOutputStream(output)) {
            out.write(data);
        }

        return output;
    }

    static String send(JSONObject report) throws Exception {
        byte[] data = report.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > 131072) throw new IOException("Report too large");
        // Redirects are refused and the body length is fixed in advance, so the report goes to one
        // endpoint in one request.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://reports.example/home/diagnostics.php").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setFixedLengthStreamingMode(data.length);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            int code = connection.getResponseCode();
            // Only 201 counts as accepted; any other status throws.
            if (code != 201) throw new IOException("HTTP " + code);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[512];
                int size;
                while ((size = in.read(chunk)) != -1) {
                    // The response is capped at 4096 bytes to keep a faulty server from filling
                    // memory.
                    if (body.size() + size > 4096) throw new IOException("Response too large");
                    body.write(chunk, 0, size);
                }
            }
            JSONObject result = new JSONObject(body.toString("UTF-8"));
            String id = result.getString("reportId");
            // Returns the id only when it matches the receipt pattern.
            if (!id.matches("TZH-[A-F0-9]{16}")) throw new IOException("Invalid receipt");
            return id;
        } finally {
            connection.disconnect();
        }
    }
}
