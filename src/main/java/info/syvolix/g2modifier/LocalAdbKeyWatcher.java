/*
 * Turns the kernel input events seen by the device's own adbd into remote-key actions. start
 * launches a daemon thread whose run loop connects to local ADB, opens a getevent -l shell stream
 * and splits its bytes into lines for line. On any end or failure the loop waits 2 s and connects
 * again, checking DeviceGuard before every round. line keeps a map from device path to name, which
 * later key lines are resolved against, so a device's add and name lines must arrive before its
 * key events. stop clears running and closes the socket so a blocked read ends, then interrupts
 * the pause.
 */
package info.syvolix.g2modifier;

import android.content.Context;

import com.cgutman.adblib.AdbConnection;
import com.cgutman.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Watches the remote's key presses without Accessibility: `getevent -l` over local ADB, kept open
 * while the overlay service runs and reopened 2 s after it ends. connected is true once the device
 * accepted the stream and false after a failed connection. A key bound in RemoteBindingStore runs
 * here only while RemoteKeysService is not connected (that one handles it then).
 */
final class LocalAdbKeyWatcher implements Runnable {
    /**
     * Static and volatile so other classes can read it from any thread; a stream that merely
     * closes leaves it true while reconnecting, and only a failed connection or stop clears it.
     */
    static volatile boolean connected;

    private final Context context;
    /**
     * Maps each device path to the name getevent printed for it, filled as devices are announced;
     * only the watcher's thread touches it.
     */
    private final Map<String, String> names = new HashMap<>();
    private volatile boolean running = true;
    /**
     * Volatile so stop, running on another thread, can close the socket of the attempt in
     * progress.
     */
    private volatile Socket socket;
    private Thread thread;
    /**
     * Path of the most recently announced device, waiting for its name line.
     */
    private String added;

    LocalAdbKeyWatcher(Context context) {
        this.context = context;
    }

    void start() {
        thread = new Thread(this, "local-adb-keys");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Must follow start, since thread is only set there. Closing the socket makes a blocked
     * connect or read throw, and the interrupt cuts the 2 s pause short, so run returns promptly.
     */
    void stop() {
        running = false;
        connected = false;
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        thread.interrupt();
    }

    @Override public void run() {
        // Like every local ADB call, only on a trusted device.
        while (running && DeviceGuard.isTrusted(context)) {
            try (Socket open = new Socket()) {
                socket = open;
                open.connect(new InetSocketAddress("127.0.0.1",
                        LauncherDeviceRules.adbPort(RemotePanelActions.profile())), 3_000);
                try (AdbConnection adb = AdbConnection.create(open, LocalAdbShell.loadCrypto(context))) {
                    if (!adb.connect(20, TimeUnit.SECONDS)) throw new IOException("No answer");
                    AdbStream stream = adb.open("shell:getevent -l");
                    connected = true;
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    try {
                        // Bytes collect until a newline; trim also drops a carriage return, so
                        // each getevent line reaches line once and whole.
                        while (running) for (byte b : stream.read()) {
                            if (b != '\n') { line.write(b); continue; }
                            line(line.toString(StandardCharsets.UTF_8).trim());
                            line.reset();
                        }
                    } catch (IOException ended) {
                        // The stream closed; it is reopened below.
                    }
                }
            } catch (InterruptedException stopped) {
                return;
            } catch (Exception unavailable) {
                // An unreachable port, a refused key or an unanswered handshake all land here, and
                // the loop retries after the pause.
                connected = false;
            }
            try {
                Thread.sleep(2_000);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    /** One line of getevent -l: a device added, its name, or an event. */
    private void line(String text) {
        if (text.startsWith("add device")) {
            // E.g. "add device 1: /dev/input/event3" stores "/dev/input/event3", the same form as
            // the first word of that device's event lines.
            added = text.substring(text.indexOf('/'));
        } else if (text.startsWith("name:") && added != null) {
            // A trimmed line such as name: "Remote" becomes Remote, and the name is also reported
            // to XiaomiVoiceWatcher.
            names.put(added, text.substring(5).trim().replace("\"", ""));
            XiaomiVoiceWatcher.device(context, names.get(added));
        } else if (text.contains(" EV_KEY ") && text.endsWith("DOWN")) {
            // E.g. "/dev/input/event3: EV_KEY KEY_HOME DOWN" puts the path plus a colon in
            // word[0], which is stripped to look up the name, and the key code in word[2]. Only
            // DOWN lines pass, so each press acts once.
            String[] word = text.split("\\s+");
            String name = names.get(word[0].replace(":", ""));
            // XiaomiVoiceWatcher gets the first chance; when it takes the key, no binding runs.
            if (XiaomiVoiceWatcher.key(context, name, word[2])) return;
            // Only a key code found at index 0 to 4 of the bound events runs the button in the
            // same slot.
            int button = RemoteBindingStore.index(RemoteBindingStore.EVENTS, word[2]);
            if (button >= 0 && button < 5 && !RemoteKeysService.connected)
                RemoteKeysService.run(context, RemoteBindingStore.BUTTONS[button]);
        }
    }
}
