// Stand-in for the TV box's own adbd on 127.0.0.1 (LauncherDeviceRules.adbPort), the host that
// LocalAdbShell and CompanionCapture talk to. It speaks ADB's server side over TCP (CNXN, AUTH with
// the client's RSA key, OPEN, WRTE, OKAY, CLSE), answers "shell:" commands as the shell user
// (uid 2000) from the state it keeps (DeviceShell), records every command, and accepts
// "localabstract:" streams. It executes nothing on the machine it runs on. Not shipped in the app:
// only tests and the start use it.
package stubs.device;

import info.syvolix.g2modifier.LauncherDeviceRules;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BiFunction;

/**
 * Use: {@code AdbDevice device = new AdbDevice().start();} (port LauncherDeviceRules.adbPort, 5555)
 * or {@code new AdbDevice(port).start()}; state: {@code prop}, {@code identity}, {@code setting},
 * {@code appop}, {@code file}, {@code packages}; key prompt: {@code prompt(Prompt)},
 * {@code forgetKeys}; custom answers: {@code handle(name, handler)};
 * records: {@code commands()}, {@code executed()}, {@code ran(cmd)}, {@code channels()};
 * {@code close()} stops it.
 */
public final class AdbDevice implements AutoCloseable {
    /** What the device does when an unknown key asks to be allowed (the prompt on the TV). */
    public enum Prompt { ACCEPT, DENY, IGNORE }

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int MAX_DATA = 256 * 1024;

    private final int port;
    private ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<BigInteger[]> keys = new CopyOnWriteArrayList<>();
    private volatile Prompt prompt = Prompt.ACCEPT;
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();

    // Device state, guarded by this; DeviceShell reads and writes it.
    final Map<String, String> props = new TreeMap<>();
    final Map<String, String> settings = new TreeMap<>();
    final Map<String, String> appops = new TreeMap<>();
    final Map<String, byte[]> files = new TreeMap<>();
    final List<String> dirs = new ArrayList<>(List.of("/", "/data", "/data/local", "/data/local/tmp", "/sdcard", "/system", "/system/etc"));
    final List<String> packages = new ArrayList<>();
    final List<String> executed = new CopyOnWriteArrayList<>();
    final Map<String, BiFunction<List<String>, StringBuilder, Integer>> handlers = new LinkedHashMap<>();

    public AdbDevice() {
        this(LauncherDeviceRules.adbPort(""));
    }

    public AdbDevice(int port) {
        this.port = port;
        prop("ro.product.brand", "generic");
        prop("ro.product.model", "Android TV");
        prop("ro.product.name", "generic");
        prop("ro.product.device", "generic");
        prop("ro.build.version.release", "14");
        prop("ro.build.version.sdk", "34");
        prop("ro.debuggable", "0");
        prop("service.adb.tcp.port", String.valueOf(port));
    }

    /** Binds 127.0.0.1:port and accepts connections on a daemon thread. */
    public synchronized AdbDevice start() throws IOException {
        if (server != null) return this;
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Binds the loopback address only, so no other machine can reach it; a real adbd listening
        // on a TCP port accepts connections on every interface.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServerSocket listening = server;
        daemon("adb-device-accept", () -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    clients.add(client);
                    daemon("adb-device-connection", () -> serve(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return this;
    }

    /** Stops listening and drops every connection; the kept state stays for a later start(). */
    @Override public synchronized void close() {
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        server = null;
        for (Socket client : clients) try { client.close(); } catch (IOException ignored) {}
        clients.clear();
    }

    public int port() { return port; }

    public synchronized AdbDevice prop(String key, String value) {
        if (value == null) props.remove(key); else props.put(key, value);
        return this;
    }

    /** Sets the identity props (ro.product.brand/model/name/device, ro.build.version.sdk). */
    public synchronized AdbDevice identity(String brand, String model, String product, String device, int sdk) {
        return prop("ro.product.brand", brand).prop("ro.product.model", model).prop("ro.product.name", product)
                .prop("ro.product.device", device).prop("ro.build.version.sdk", String.valueOf(sdk));
    }

    /** namespace is global, secure or system; null value deletes. */
    public synchronized AdbDevice setting(String namespace, String key, String value) {
        if (value == null) settings.remove(namespace + "/" + key); else settings.put(namespace + "/" + key, value);
        return this;
    }

    public synchronized String setting(String namespace, String key) { return settings.get(namespace + "/" + key); }

    public synchronized AdbDevice appop(String packageName, String op, String mode) {
        if (mode == null) appops.remove(packageName + "/" + op); else appops.put(packageName + "/" + op, mode);
        return this;
    }

    /** The op's mode, or null when never set (the device then answers "default"). */
    public synchronized String appop(String packageName, String op) { return appops.get(packageName + "/" + op); }

    /** A file on the device; null content removes it. */
    public synchronized AdbDevice file(String path, String content) {
        if (content == null) files.remove(path); else files.put(path, content.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Packages `pm list packages` and `pm path` know. */
    public synchronized AdbDevice packages(String... names) {
        packages.addAll(Arrays.asList(names));
        return this;
    }

    public AdbDevice prompt(Prompt answer) {
        prompt = answer;
        return this;
    }

    /** Forgets every allowed key, so the next connection asks again. */
    public AdbDevice forgetKeys() {
        keys.clear();
        return this;
    }

    /**
     * Answers every simple command named name before the built-in behaviour: the handler gets the
     * expanded words and the output to append to, and returns the exit status, or null to let the
     * built-in behaviour run (e.g. only to observe).
     */
    public synchronized AdbDevice handle(String name, BiFunction<List<String>, StringBuilder, Integer> handler) {
        handlers.put(name, handler);
        return this;
    }

    /** Every shell command line as the client sent it, in order. */
    public List<String> commands() { return Collections.unmodifiableList(commands); }

    /** Every simple command the shell ran, its expanded words joined by spaces, in order. */
    public List<String> executed() { return Collections.unmodifiableList(executed); }

    /** Whether the shell ran exactly this simple command (words joined by single spaces). */
    public boolean ran(String command) { return executed.contains(command); }

    /** Every localabstract stream opened so far. */
    public List<Channel> channels() { return Collections.unmodifiableList(channels); }

    public void clearRecords() {
        commands.clear();
        executed.clear();
        channels.clear();
    }

    /** The device end of one localabstract stream. */
    public static final class Channel {
        public final String name;
        private final Stream stream;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Channel(String name, Stream stream) {
            this.name = name;
            this.stream = stream;
        }

        public synchronized byte[] received() { return received.toByteArray(); }

        /** Sends bytes to the client's stream. */
        public void send(byte[] data) throws IOException { stream.send(data); }

        public void close() { stream.close(); }
    }

    // ---- protocol ----

    private final class Connection {
        final OutputStream out;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        int nextId = 1;
        int maxData = 4096;

        Connection(Socket socket) throws IOException {
            this.out = socket.getOutputStream();
            // adbd turns Nagle off: a packet's payload must not wait for the ACK of its header.
            socket.setTcpNoDelay(true);
        }

        synchronized void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
            ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            int sum = 0;
            for (byte b : payload) sum += b & 255;
            header.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command);
            out.write(header.array());
            out.write(payload);
            out.flush();
        }
    }

    private final class Stream {
        final Connection connection;
        final int localId;
        final int remoteId;
        final Semaphore writable = new Semaphore(1);
        volatile boolean closed;
        Channel channel;

        Stream(Connection connection, int localId, int remoteId) {
            this.connection = connection;
            this.localId = localId;
            this.remoteId = remoteId;
        }

        /** Sends in packets of the client's maximum size, each after the client's OKAY. */
        void send(byte[] data) throws IOException {
            for (int at = 0; at < data.length && !closed; at += connection.maxData) {
                try {
                    writable.acquire();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
                if (closed) break;
                connection.send(WRTE, localId, remoteId,
                        Arrays.copyOfRange(data, at, Math.min(data.length, at + connection.maxData)));
            }
            if (closed) throw new IOException("Stream closed");
        }

        void close() {
            if (closed) return;
            closed = true;
            writable.release();
            connection.streams.remove(localId);
            try { connection.send(CLSE, localId, remoteId, new byte[0]); } catch (IOException ignored) {}
        }
    }

    private void serve(Socket socket) {
        Connection connection = null;
        try {
            connection = new Connection(socket);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] token = null;
            boolean online = false;
            while (true) {
                byte[] head = new byte[24];
                in.readFully(head);
                ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                // Only the first four header words are read, and the checksum and magic words are
                // never checked here. A real adbd drops a packet whose magic is not the complement
                // of its command.
                int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt(), length = header.getInt();
                if (length < 0 || length > MAX_DATA) throw new IOException("Bad packet");
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (command == CNXN) {
                    connection.maxData = Math.max(256, Math.min(arg1, MAX_DATA));
                    token = newToken();
                    connection.send(AUTH, 1, 0, token);
                } else if (command == AUTH && arg0 == 2 && token != null) {
                    // A signature: accepted when one of the allowed keys made it, else a new token
                    // asks for the public key.
                    if (verified(token, payload)) {
                        connect(connection);
                        online = true;
                    } else {
                        token = newToken();
                        connection.send(AUTH, 1, 0, token);
                    }
                } else if (command == AUTH && arg0 == 3 && token != null) {
                    Prompt answer = prompt;
                    if (answer == Prompt.DENY) return;
                    if (answer == Prompt.IGNORE) continue;
                    BigInteger[] key = parseKey(payload);
                    if (key == null) return;
                    keys.add(key);
                    connect(connection);
                    online = true;
                } else if (!online) {
                    // Nothing but the handshake before the key is allowed.
                } else if (command == OPEN) {
                    open(connection, arg0, new String(payload, StandardCharsets.UTF_8).replace("\0", ""));
                } else if (command == OKAY) {
                    Stream stream = connection.streams.get(arg1);
                    if (stream != null) stream.writable.release();
                } else if (command == WRTE) {
                    Stream stream = connection.streams.get(arg1);
                    if (stream == null) continue;
                    connection.send(OKAY, stream.localId, stream.remoteId, new byte[0]);
                    if (stream.channel != null) {
                        synchronized (stream.channel) { stream.channel.received.write(payload); }
                    }
                } else if (command == CLSE) {
                    Stream stream = connection.streams.remove(arg1);
                    if (stream != null) {
                        stream.closed = true;
                        stream.writable.release();
                    }
                }
            }
        } catch (IOException ended) {
            // The client went away or the device was stopped.
        } finally {
            if (connection != null) for (Stream stream : connection.streams.values()) {
                stream.closed = true;
                stream.writable.release();
            }
            clients.remove(socket);
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    private void connect(Connection connection) throws IOException {
        String banner;
        synchronized (this) {
            // The banner carries only the three identity props. A real adbd also sends a features=
            // entry, so a client sees no features here.
            banner = "device::ro.product.name=" + props.getOrDefault("ro.product.name", "")
                    + ";ro.product.model=" + props.getOrDefault("ro.product.model", "")
                    + ";ro.product.device=" + props.getOrDefault("ro.product.device", "") + ";\0";
        }
        // It announces the older protocol version 0x01000000, so clients keep sending checksums. A
        // current adbd announces 0x01000001, after which checksums are skipped.
        connection.send(CNXN, 0x01000000, MAX_DATA, banner.getBytes(StandardCharsets.UTF_8));
    }

    private void open(Connection connection, int remoteId, String service) throws IOException {
        // A real adbd starts the service before it answers. adblib waits for the OKAY only after
        // sending OPEN and misses one that arrives first, so an instant answer would be lost.
        try { Thread.sleep(30); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (!service.startsWith("shell:") && !service.startsWith("localabstract:")) {
            connection.send(CLSE, 0, remoteId, new byte[0]);
            return;
        }
        Stream stream;
        synchronized (connection) {
            stream = new Stream(connection, connection.nextId++, remoteId);
        }
        connection.streams.put(stream.localId, stream);
        // Any abstract socket name is accepted here, and the test reads and writes the stream
        // through the Channel. A real adbd refuses the open when nothing on the device listens on
        // that name.
        if (service.startsWith("localabstract:")) {
            stream.channel = new Channel(service.substring("localabstract:".length()), stream);
            channels.add(stream.channel);
            connection.send(OKAY, stream.localId, remoteId, new byte[0]);
            return;
        }
        String line = service.substring("shell:".length());
        commands.add(line);
        connection.send(OKAY, stream.localId, remoteId, new byte[0]);
        // The command runs off the connection thread, which keeps reading the client's OKAYs.
        daemon("adb-device-shell", () -> {
            String output;
            synchronized (AdbDevice.this) {
                // DeviceShell interprets the line against the kept state, and nothing runs on the
                // host. Its output goes back in one piece once it has finished, whereas a real
                // shell streams output as it is produced.
                output = new DeviceShell(this).run(line);
            }
            try {
                stream.send(output.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The client closed the stream first.
            }
            stream.close();
        });
    }

    // ---- keys ----

    private static byte[] newToken() {
        byte[] token = new byte[20];
        new SecureRandom().nextBytes(token);
        return token;
    }

    /** ADB's RSA public key: base64 of (word count, n0inv, modulus words, rr words, exponent). */
    private static BigInteger[] parseKey(byte[] payload) {
        try {
            String text = new String(payload, StandardCharsets.UTF_8).trim().replace("\0", "");
            int space = text.indexOf(' ');
            byte[] raw = Base64.getDecoder().decode(space < 0 ? text : text.substring(0, space));
            ByteBuffer key = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            int words = key.getInt();
            key.getInt();
            byte[] modulus = new byte[words * 4];
            for (int i = 0; i < modulus.length; i++) modulus[modulus.length - 1 - i] = key.get();
            key.position(key.position() + words * 4);
            return new BigInteger[]{new BigInteger(1, modulus), BigInteger.valueOf(key.getInt() & 0xffffffffL)};
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** RSA PKCS#1 v1.5 over the token as a SHA-1 digest, as adbd checks it. */
    private boolean verified(byte[] token, byte[] signature) {
        byte[] prefix = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
        for (BigInteger[] key : keys) {
            int size = (key[0].bitLength() + 7) / 8;
            byte[] expected = new byte[size];
            expected[1] = 1;
            int dataStart = size - prefix.length - token.length;
            for (int i = 2; i < dataStart - 1; i++) expected[i] = (byte) 0xff;
            System.arraycopy(prefix, 0, expected, dataStart, prefix.length);
            System.arraycopy(token, 0, expected, dataStart + prefix.length, token.length);
            if (new BigInteger(1, signature).modPow(key[1], key[0]).equals(new BigInteger(1, expected))) return true;
        }
        return false;
    }

    /** Runs the stand-in alone: {@code java stubs.device.AdbDevice [port]}; stops with the process. */
    public static void main(String[] args) throws Exception {
        AdbDevice device = new AdbDevice(args.length > 0 ? Integer.parseInt(args[0]) : 5555).start();
        System.out.println("stand-in adbd on 127.0.0.1:" + device.port());
        Thread.currentThread().join();
    }

    private static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
