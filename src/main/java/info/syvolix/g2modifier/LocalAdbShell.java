/*
 * Runs shell commands over the device's own ADB port and reports each command's exit status and
 * output. run gets the port from the current profile and arms a watchdog that closes the socket at
 * the deadline. It then connects, handshakes with the key from loadCrypto, checks the caller's
 * condition and sends the command, followed by an echo of a random marker and $?. Output is read
 * until the device closes the stream, then split at the last marker into output and status;
 * whether the watchdog fired tells a timeout from any other failure. loadCrypto keeps one key pair
 * per process, shared with LocalAdbKeyWatcher.
 */
package info.syvolix.g2modifier;

import android.content.Context;

import com.cgutman.adblib.AdbConnection;
import com.cgutman.adblib.AdbCrypto;
import com.cgutman.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs one shell command as the shell user through the device's own adbd on 127.0.0.1, with this
 * app's ADB key. Every call opens its own connection and always ends with a Result: a refused
 * port, an unanswered handshake or a command that runs too long become an error Result, never a
 * hang. Call it off the main thread.
 */
public final class LocalAdbShell {
    private static final int CONNECT_MS = 3_000;
    /** Long enough for the user to confirm the debugging prompt on the TV on first use. */
    private static final int HANDSHAKE_MS = 20_000;
    /** The whole call, handshake included; an APK install is the slowest command sent. */
    private static final int DEADLINE_MS = 120_000;
    /**
     * One daemon thread serves every call's deadline, so it never keeps the process alive; a
     * deadline only closes the socket of its own call.
     */
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "local-adb-watchdog");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Cached after the first load or creation; loadCrypto's lock guards it.
     */
    private static AdbCrypto crypto;

    private LocalAdbShell() {}

    /** code is the command's exit status (0 is success); output is what it printed. */
    public static final class Result {
        public final int code;
        public final String output;

        public Result(int code, String output) {
            this.code = code;
            // A null output is stored as "", so callers can print or trim it directly.
            this.output = output == null ? "" : output;
        }

        public boolean ok() {
            return code == 0;
        }
    }

    public static Result run(Context context, String command) {
        return run(context, command, () -> true);
    }

    /**
     * condition is checked after the connection is up, right before the command is sent; when it
     * is false nothing is sent and the Result is an error.
     */
    public static Result run(Context context, String command, BooleanSupplier condition) {
        // Read on every call, so a profile change takes effect with the next command.
        int port = LauncherDeviceRules.adbPort(RemotePanelActions.profile());
        // A random marker, printed with the exit status after the command, tells the status apart
        // from anything the command prints. The newline also ends a command that ends in & or a
        // comment.
        String marker = String.format(Locale.ROOT, "TZ-EXIT-%016x:", new SecureRandom().nextLong());
        Socket socket = new Socket();
        // Closing the socket makes a pending connect, handshake or read throw; deadline.isDone()
        // afterwards marks the failure as a timeout.
        ScheduledFuture<?> deadline = WATCHDOG.schedule(() -> closeQuietly(socket), DEADLINE_MS, TimeUnit.MILLISECONDS);
        AdbConnection adb = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", port), CONNECT_MS);
            adb = AdbConnection.create(socket, loadCrypto(context));
            if (!adb.connect(HANDSHAKE_MS, TimeUnit.MILLISECONDS))
                return new Result(1, "Local ADB did not answer on 127.0.0.1:" + port
                        + " (confirm the debugging prompt on the TV)");
            // Checked after the possibly long handshake, so a state that changed while the user
            // answered the prompt stops the command.
            if (!condition.getAsBoolean()) return new Result(1, "Cancelled: condition no longer holds");
            AdbStream stream = adb.open("shell:" + command + "\necho " + marker + "$?");
            try {
                // The device closes the stream when the command ends; read then throws.
                while (true) output.write(stream.read());
            } catch (IOException closed) {
                // End of the command's output.
            }
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            // E.g. for ls the device returns "a\nb\n<marker>0\n": the text before the last marker
            // gives the output "a\nb", and the "0" after it gives the status.
            int at = text.lastIndexOf(marker);
            if (at < 0) {
                // No marker means the echo never ran: either the watchdog closed the socket or the
                // device ended the stream early.
                if (deadline.isDone()) return new Result(1, "Local ADB command timed out\n" + text.trim());
                return new Result(1, (text.trim() + "\nLocal ADB closed before the command finished").trim());
            }
            String status = text.substring(at + marker.length()).trim();
            int code;
            try {
                code = Integer.parseInt(status);
            } catch (NumberFormatException e) {
                // Anything after the marker that is not a number counts as a failure.
                code = 1;
            }
            return new Result(code, stripTrailing(text.substring(0, at)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(1, "Interrupted");
        } catch (Exception e) {
            // The same test applies here: an exception after the watchdog fired is reported as a
            // timeout rather than with its own message.
            if (deadline.isDone()) return new Result(1, "Local ADB timed out on 127.0.0.1:" + port);
            return new Result(1, "Local ADB unavailable on 127.0.0.1:" + port + ": " + e.getMessage());
        } finally {
            // Cancelled first so the watchdog cannot fire on a finished call; the connection is
            // closed before its socket.
            deadline.cancel(false);
            if (adb != null) try { adb.close(); } catch (Exception ignored) {}
            closeQuietly(socket);
        }
    }

    /**
     * The app's own ADB key pair, made once and kept in the files dir, so the device asks the user
     * to allow it only the first time.
     */
    public static synchronized AdbCrypto loadCrypto(Context context) throws Exception {
        if (crypto != null) return crypto;
        File dir = new File(context.getFilesDir(), "adb");
        File privateKey = new File(dir, "adbkey");
        File publicKey = new File(dir, "adbkey.pub");
        if (privateKey.isFile() && publicKey.isFile()) {
            try {
                crypto = AdbCrypto.loadAdbKeyPair(LocalAdbShell::base64, privateKey, publicKey);
                return crypto;
            } catch (Exception unreadable) {
                // A damaged pair is replaced; the device then asks once more.
            }
        }
        // A new pair is written to files/adb/adbkey and adbkey.pub, overwriting a damaged one.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create ADB key directory");
        AdbCrypto created = AdbCrypto.generateAdbKeyPair(LocalAdbShell::base64);
        created.saveAdbKeyPair(privateKey, publicKey);
        crypto = created;
        return crypto;
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Only the end is trimmed, so leading indentation of the first output line survives; "  a\n\n"
     * becomes "  a".
     */
    private static String stripTrailing(String value) {
        int end = value.length();
        while (end > 0 && Character.isWhitespace(value.charAt(end - 1))) end--;
        return value.substring(0, end);
    }

    private static void closeQuietly(Socket socket) {
        try { socket.close(); } catch (IOException ignored) {}
    }
}
