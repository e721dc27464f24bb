/*
 * Runs as a foreground service that keeps a key watcher alive. On a toggle intent it shows a
 * corner text overlay, refreshed every two seconds, with display, HDR, audio, CPU, temperature,
 * memory and network figures. The figures come from one shell command run over local ADB, and
 * describe parses its marked sections. CPU load and network rates are differences from the
 * previous sample, kept in instance fields that only the refresh thread updates. Another intent
 * opens the power menu, and onDestroy removes the overlay, stops the watcher and clears alive.
 */
package info.syvolix.g2modifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The foreground overlay service. alive is true from onCreate until onDestroy, so status reads
 * see whether the service is really running.
 */
public final class InfoOverlayService extends Service {
    static volatile boolean alive;
    /** Each section starts with its @name line; a missing source leaves its section empty. */
    private static final String READ = "echo @mode; cat /sys/class/display/mode 2>/dev/null;"
            + " echo @hdr; cat /sys/class/amhdmitx/amhdmitx0/hdr_status 2>/dev/null;"
            + " echo @audio; cat /proc/asound/card0/pcm0p/sub0/hw_params 2>/dev/null;"
            + " echo @cpu; head -n 1 /proc/stat 2>/dev/null;"
            + " echo @temp; cat /sys/class/thermal/thermal_zone0/temp 2>/dev/null;"
            + " echo @mem; cat /proc/meminfo 2>/dev/null;"
            + " echo @net; cat /proc/net/dev 2>/dev/null; true";

    private final Handler main = new Handler(Looper.getMainLooper());
    private LocalAdbKeyWatcher watcher;
    private ScheduledExecutorService refresh;
    private TextView overlay;
    /** The previous CPU (total, idle) and network (rx, tx, time) counters, for rates. */
    private long cpuTotal, cpuIdle, rx, tx, sampled;

    @Override public void onCreate() {
        super.onCreate();
        alive = true;
        watcher = new LocalAdbKeyWatcher(getApplicationContext());
        watcher.start();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        String text = getString(R.string.ctl_overlay_service_description);
        // The channel is created on every start. Creating an existing id again only updates it.
        notifications.createNotificationChannel(
                new NotificationChannel("overlay", text, NotificationManager.IMPORTANCE_MIN));
        // The service goes to the foreground before the action is handled, whatever the intent
        // carries.
        startForeground(1, new Notification.Builder(this, "overlay")
                .setSmallIcon(R.drawable.ctl_home_icon)
                .setContentTitle(getString(R.string.ctl_app_name))
                .setContentText(text).build());
        // A restart of the sticky service delivers a null intent, which only keeps the service
        // running.
        String action = intent == null ? null : intent.getAction();
        if ("info.syvolix.home.action.TOGGLE_OVERLAY".equals(action)) {
            if (overlay == null) show(); else hide();
        } else if ("info.syvolix.home.POWER_MENU".equals(action)) {
            startActivity(new Intent(this, PowerMenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return START_STICKY;
    }

    private void show() {
        // Without the overlay permission nothing is shown and overlay stays null, so the next
        // toggle tries again.
        if (!Settings.canDrawOverlays(this)) return;
        overlay = new TextView(this);
        overlay.setTypeface(Typeface.MONOSPACE);
        overlay.setTextColor(Color.WHITE);
        overlay.setBackgroundColor(0xB0000000);
        overlay.setPadding(24, 16, 24, 16);
        overlay.setText("…");
        // The overlay is neither focusable nor touchable, so keys and touches go to the window
        // below it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        getSystemService(WindowManager.class).addView(overlay, params);
        // The refresh task captures this view rather than the overlay field, which hide sets to
        // null.
        TextView shown = overlay;
        refresh = Executors.newSingleThreadScheduledExecutor();
        // The first read runs at once. With a fixed delay, a slow shell call pushes the next read
        // back instead of queuing reads.
        refresh.scheduleWithFixedDelay(() -> {
            LocalAdbShell.Result result = RtG2Actions.shell(this, READ);
            String value = result.ok() ? describe(result.output) : "Local ADB: " + result.output;
            main.post(() -> shown.setText(value));
        }, 0, 2, TimeUnit.SECONDS);
    }

    private void hide() {
        // The schedule stops before the view is removed.
        if (refresh != null) refresh.shutdownNow();
        if (overlay != null) getSystemService(WindowManager.class).removeView(overlay);
        overlay = null;
    }

    /** The overlay's lines from one READ answer; rates use the counters of the previous one. */
    private String describe(String output) {
        List<String> sections = List.of("@mode", "@hdr", "@audio", "@cpu", "@temp", "@mem", "@net");
        String[] part = new String[7];
        StringBuilder[] text = new StringBuilder[7];
        int at = -1;
        // Each line is filed under the last marker seen, and lines before the first marker are
        // dropped while at is -1. A marker that appears twice restarts its section.
        for (String line : output.split("\r?\n")) {
            if (sections.contains(line.trim())) text[at = sections.indexOf(line.trim())] = new StringBuilder();
            else if (at >= 0) text[at].append(line).append('\n');
        }
        // Sections that never appeared become empty strings, so the code below needs no null
        // checks.
        for (int i = 0; i < 7; i++) part[i] = text[i] == null ? "" : text[i].toString().trim();
        long now = SystemClock.elapsedRealtime();
        // Elapsed whole seconds, at least 1 so the rate division never divides by zero. For
        // example, 2,400 ms since the last sample gives 2.
        long seconds = Math.max(1, (now - sampled) / 1000);
        StringBuilder out = new StringBuilder();
        out.append("Resolution  ").append(or(part[0])).append('\n');
        out.append("HDR         ").append(or(part[1].split("\n")[0])).append('\n');
        // With no rate line, a non-empty audio section reads idle and an empty one n/a. Otherwise
        // the first word after rate: is shown as Hz, next to the format and channel fields.
        String rate = field(part[2], "rate:");
        out.append("Audio       ").append(rate.isEmpty() ? or(part[2].isEmpty() ? "" : "idle")
                : "PCM " + field(part[2], "format:") + " " + rate.split(" ")[0] + " Hz "
                + field(part[2], "channels:") + " ch").append('\n');
        // The /proc/stat cpu line holds cumulative jiffies. Total is their sum, and idle is fields
        // 4 and 5 (idle plus iowait).
        String[] cpu = part[3].trim().split("\\s+");
        if (cpu.length > 5 && "cpu".equals(cpu[0])) {
            long total = 0;
            for (int i = 1; i < cpu.length; i++) total += number(cpu[i]);
            long idle = number(cpu[4]) + number(cpu[5]);
            // Load is the busy share of the change since the last sample. For example, total up
            // 200 and idle up 150 gives busy 50, which shows 25 %. The first sample compares
            // against zeros, so it shows the average since boot.
            long busy = (total - cpuTotal) - (idle - cpuIdle);
            out.append("CPU         ").append(total > cpuTotal ? 100 * busy / (total - cpuTotal) : 0).append(" %\n");
            cpuTotal = total;
            cpuIdle = idle;
        } else {
            out.append("CPU         n/a\n");
        }
        out.append("Temperature ").append(part[4].isEmpty() ? "n/a"
                : String.format(Locale.ROOT, "%.1f °C", number(part[4]) / 1000.0)).append('\n');
        // field strips the kB suffix, so dividing by 1024 turns kilobytes into MB. Used memory is
        // MemTotal minus MemAvailable, and a missing MemTotal parses to 0 and shows n/a.
        long memTotal = number(field(part[5], "MemTotal:")), memFree = number(field(part[5], "MemAvailable:"));
        out.append("RAM         ").append(memTotal == 0 ? "n/a"
                : (memTotal - memFree) / 1024 + " / " + memTotal / 1024 + " MB").append('\n');
        long inBytes = 0, outBytes = 0;
        StringBuilder names = new StringBuilder();
        // Lines without a colon are skipped. After the colon, count 0 is received bytes and count
        // 8 transmitted bytes. Loopback and interfaces that have received nothing are left out of
        // both sums and the name list.
        for (String line : part[6].split("\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String name = line.substring(0, colon).trim();
            String[] count = line.substring(colon + 1).trim().split("\\s+");
            if (name.equals("lo") || count.length < 9 || number(count[0]) == 0) continue;
            inBytes += number(count[0]);
            outBytes += number(count[8]);
            names.append(names.length() == 0 ? "" : ",").append(name);
        }
        // Rates are byte differences divided by the elapsed seconds, in KB/s. The first sample
        // shows 0, and a counter that went down is clamped to 0.
        out.append("Network     ").append(names.length() == 0 ? "offline" : names + String.format(Locale.ROOT,
                " ↓ %d KB/s ↑ %d KB/s", sampled == 0 ? 0 : Math.max(0, inBytes - rx) / 1024 / seconds,
                sampled == 0 ? 0 : Math.max(0, outBytes - tx) / 1024 / seconds));
        rx = inBytes;
        tx = outBytes;
        sampled = now;
        return out.toString();
    }

    private static String or(String value) {
        return value.isEmpty() ? "n/a" : value;
    }

    /** The rest of the line that starts with key, "" when there is none. */
    private static String field(String text, String key) {
        // The key is matched on the trimmed line. For example, "MemTotal:  2048000 kB" gives
        // "2048000".
        for (String line : text.split("\n")) if (line.trim().startsWith(key))
            return line.trim().substring(key.length()).trim().replace(" kB", "");
        return "";
    }

    /**
     * Empty or unparsable text counts as 0, which callers read as missing or skip.
     */
    private static long number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException notNumber) {
            return 0;
        }
    }

    @Override public void onDestroy() {
        hide();
        watcher.stop();
        alive = false;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
