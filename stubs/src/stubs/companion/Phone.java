// Stand-in for the companion phone app, the other program that pairs with the box: it opens TLS to
// the box's CompanionService trusting only the pinned certificate, presents the pairing token and
// speaks info.syvolix.companion.Protocol. Only tests and the start use it.
package stubs.companion;

import info.syvolix.companion.Protocol;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * {@code Phone phone = Phone.pair(host, pin, token)} (IOException with the box's answer when
 * refused); each call sends one frame and returns the box's OK text or throws its ERROR text.
 * {@code video} collects the VIDEO frames seen so far.
 */
public final class Phone implements AutoCloseable {
    public final ByteArrayOutputStream video = new ByteArrayOutputStream();
    private final SSLSocket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /** The box's answer to HELLO: its screen size as WIDTHxHEIGHT. */
    public final String size;

    private Phone(String host, String pin, String token) throws Exception {
        X509TrustManager pinned = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("Not a server");
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()))
                        hex.append(String.format(Locale.ROOT, "%02X", b & 255));
                    if (!hex.toString().equalsIgnoreCase(pin)) throw new CertificateException("Pin mismatch");
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new CertificateException(e);
                }
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{pinned}, null);
        socket = (SSLSocket) tls.getSocketFactory().createSocket(host, Protocol.PORT);
        socket.setSoTimeout(20_000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(socket.getOutputStream());
        try {
            out.writeByte(Protocol.HELLO);
            out.writeUTF(token);
            size = answer();
        } catch (IOException refused) {
            socket.close();
            throw refused;
        }
    }

    public static Phone pair(String host, String pin, String token) throws Exception {
        return new Phone(host, pin, token);
    }

    public String key(int code) throws IOException {
        out.writeByte(Protocol.KEY);
        out.writeInt(code);
        return answer();
    }

    public String touch(int action, int x, int y) throws IOException {
        return pointer(Protocol.TOUCH, action, x, y);
    }

    public String mouse(int action, int x, int y) throws IOException {
        return pointer(Protocol.MOUSE, action, x, y);
    }

    private String pointer(byte type, int action, int x, int y) throws IOException {
        out.writeByte(type);
        out.writeByte(action);
        out.writeInt(x);
        out.writeInt(y);
        return answer();
    }

    public String text(String value) throws IOException {
        out.writeByte(Protocol.TEXT);
        out.writeUTF(value);
        return answer();
    }

    public String screen(String codec) throws IOException {
        out.writeByte(Protocol.SCREEN);
        out.writeUTF(codec);
        return answer();
    }

    /** A file for the box's received-files folder. */
    public String send(String name, byte[] body) throws IOException {
        return upload(Protocol.FILE, name, body);
    }

    /** A settings file fetched from another box. */
    public String settings(String name, byte[] body) throws IOException {
        return upload(Protocol.SETTINGS, name, body);
    }

    private String upload(byte type, String name, byte[] body) throws IOException {
        out.writeByte(type);
        out.writeUTF(name);
        out.writeLong(body.length);
        out.write(body);
        return answer();
    }

    /** Names of the settings files the box shares, one a line. */
    public String list() throws IOException {
        out.writeByte(Protocol.LIST);
        return answer();
    }

    public byte[] fetch(String name) throws IOException {
        out.writeByte(Protocol.FETCH);
        out.writeUTF(name);
        byte type = next();
        if (type != Protocol.FILE) throw new IOException(in.readUTF());
        in.readUTF();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Protocol.copy(in, body, in.readLong());
        return body.toByteArray();
    }

    private String answer() throws IOException {
        byte type = next();
        String text = in.readUTF();
        if (type != Protocol.OK) throw new IOException(text);
        return text;
    }

    /** The next frame's type, after the VIDEO frames in front of it. */
    private byte next() throws IOException {
        while (true) {
            byte type = in.readByte();
            if (type != Protocol.VIDEO) return type;
            byte[] chunk = new byte[in.readInt()];
            in.readFully(chunk);
            synchronized (video) { video.write(chunk, 0, chunk.length); }
        }
    }

    /**
     * Pairs from the QR's link and runs each command, printing the box's answer: {@code java
     * stubs.companion.Phone 'tzhcompanion://pair?host=…&pin=…&token=…' key:3 text:hello send:FILE list}.
     */
    public static void main(String[] args) throws Exception {
        java.util.Map<String, String> query = new java.util.HashMap<>();
        for (String pair : new java.net.URI(args[0]).getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], java.net.URLDecoder.decode(kv[1], "UTF-8"));
        }
        try (Phone phone = pair(query.get("host"), query.get("pin"), query.get("token"))) {
            System.out.println("paired, screen " + phone.size);
            for (int i = 1; i < args.length; i++) {
                String[] command = args[i].split(":", 2);
                java.nio.file.Path file = java.nio.file.Path.of(command[command.length - 1]);
                try {
                    System.out.println(args[i] + " -> " + (command[0].equals("key") ? phone.key(Integer.parseInt(command[1]))
                            : command[0].equals("text") ? phone.text(command[1])
                            : command[0].equals("send") ? phone.send(file.getFileName().toString(), java.nio.file.Files.readAllBytes(file))
                            : phone.list()));
                } catch (IOException refused) {
                    System.out.println(args[i] + " -> refused: " + refused.getMessage());
                }
            }
        }
    }

    @Override public void close() throws IOException {
        socket.close();
    }
}
