// Stand-in for the outside library com.cgutman.adblib, which no package registry serves. It keeps
// only the members this app calls and hands the work on to the served com.tananaev:adblib.
package com.cgutman.adblib;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * One ADB transport over a connected socket. The socket's read timeout bounds every wait: when it
 * expires the transport dies, and connect, open and every stream's read fail instead of blocking.
 *
 * Incoming packets pass through a gate that works around two races of the served library:
 * its open() sends OPEN and only then starts waiting, so an OKAY or CLSE that arrives in between
 * wakes nobody and open() waits forever: the gate holds such an answer back until the opening
 * thread waits. And its read() drops the last payload when the CLSE is handled just after that
 * payload left the queue: the gate holds a CLSE back while the stream's reader has exactly one
 * payload left (up to 2 s; with more left, or none, the close is safe).
 */
public final class AdbConnection implements Closeable {
    private static final int OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;

    private final com.tananaev.adblib.AdbConnection delegate;
    /** Local stream id of each open() in progress, and the thread waiting for its answer. */
    private final Map<Integer, Thread> opening = new ConcurrentHashMap<>();
    /** Payloads handed to the served library and payloads its readers took, per local id. */
    private final Map<Integer, Traffic> traffic = new ConcurrentHashMap<>();
    private int lastLocalId;

    private AdbConnection(Socket socket, AdbCrypto crypto) throws IOException {
        InputStream gate = new Gate(socket.getInputStream());
        Socket view = new Socket() {
            @Override public InputStream getInputStream() { return gate; }
            @Override public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }
            @Override public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }
            @Override public synchronized void close() throws IOException {
                socket.close();
                super.close();
            }
        };
        delegate = com.tananaev.adblib.AdbConnection.create(view, crypto.delegate);
    }

    public static AdbConnection create(Socket socket, AdbCrypto crypto) throws IOException {
        return new AdbConnection(socket, crypto);
    }

    /** Blocks until the device accepted the key (it may first ask the user on screen). */
    public void connect() throws IOException, InterruptedException {
        delegate.connect();
    }

    /**
     * Like connect, but gives up after the timeout and returns false. An unauthorised key keeps
     * waiting for the user's answer on the device until then.
     */
    public boolean connect(long timeout, TimeUnit unit) throws IOException, InterruptedException {
        try {
            return delegate.connect(timeout, unit, false);
        } catch (com.tananaev.adblib.AdbAuthenticationFailedException e) {
            throw new IOException("ADB authentication failed", e);
        }
    }

    /**
     * Opens a service stream such as "shell:id" or "localabstract:name"; a refusal throws. Opens
     * run one at a time, so the served library's local ids (1, 2, ...) are known here.
     */
    public synchronized AdbStream open(String destination) throws IOException, InterruptedException {
        int id = ++lastLocalId;
        Traffic counts = new Traffic();
        traffic.put(id, counts);
        opening.put(id, Thread.currentThread());
        try {
            return new AdbStream(delegate.open(destination), counts);
        } catch (IOException | RuntimeException | InterruptedException e) {
            traffic.remove(id);
            throw e;
        } finally {
            opening.remove(id);
        }
    }

    @Override public void close() throws IOException {
        delegate.close();
    }

    static final class Traffic {
        volatile int delivered;
        volatile int taken;
    }

    /** Passes the device's packets on whole, holding back the answer to an open in progress. */
    private final class Gate extends InputStream {
        private final DataInputStream in;
        private byte[] packet = new byte[0];
        private int at;

        Gate(InputStream in) {
            this.in = new DataInputStream(in);
        }

        private void fill() throws IOException {
            if (at < packet.length) return;
            byte[] header = new byte[24];
            in.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int command = fields.getInt();
            fields.getInt();
            int target = fields.getInt();
            int length = fields.getInt();
            if (length < 0 || length > 16 * 1024 * 1024) throw new IOException("Bad ADB packet");
            packet = new byte[24 + length];
            System.arraycopy(header, 0, packet, 0, 24);
            in.readFully(packet, 24, length);
            at = 0;
            Thread opener = command == OKAY || command == CLSE ? opening.get(target) : null;
            Traffic counts = traffic.get(target);
            if (command == WRTE && counts != null) counts.delivered++;
            // The opener waits on the stream with wait(); it gets up to 1 s to get there.
            for (int i = 0; opener != null && i < 1000 && opener.getState() != Thread.State.WAITING
                    && opening.get(target) == opener; i++) pause();
            if (command == CLSE && opener == null && counts != null) {
                for (int i = 0; i < 2000 && counts.delivered - counts.taken == 1; i++) pause();
                traffic.remove(target);
            }
        }

        private void pause() throws IOException {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }

        @Override public int read() throws IOException {
            fill();
            return packet[at++] & 255;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            fill();
            int n = Math.min(length, packet.length - at);
            System.arraycopy(packet, at, buffer, offset, n);
            at += n;
            return n;
        }
    }
}
