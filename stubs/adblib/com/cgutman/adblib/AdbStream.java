// Stand-in for the outside library com.cgutman.adblib, which no package registry serves. It keeps
// only the members this app calls and hands the work on to the served com.tananaev:adblib.
package com.cgutman.adblib;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * One open ADB stream. The served library acknowledges every incoming packet at once and buffers
 * without bound; setReadQueueLimit adds the bound: once more than that many bytes wait unread,
 * the stream is closed and read throws, rather than memory filling up behind a slow reader.
 */
public final class AdbStream implements Closeable {
    private final com.tananaev.adblib.AdbStream delegate;
    private final AdbConnection.Traffic traffic;
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private int queuedBytes;
    private int limit;
    private IOException failure;

    AdbStream(com.tananaev.adblib.AdbStream delegate, AdbConnection.Traffic traffic) {
        this.delegate = delegate;
        this.traffic = traffic;
    }

    /** The served library's read, counted for the connection's gate. */
    private byte[] take() throws IOException, InterruptedException {
        byte[] next = delegate.read();
        traffic.taken++;
        return next;
    }

    /** Returns the next packet's payload; throws once the stream is closed and drained. */
    public byte[] read() throws IOException, InterruptedException {
        synchronized (queue) {
            // Without a limit the served library's own queue is read directly.
            if (limit != 0) {
                while (queue.isEmpty() && failure == null) queue.wait();
                if (queue.isEmpty()) throw failure;
                byte[] next = queue.poll();
                queuedBytes -= next.length;
                return next;
            }
        }
        return take();
    }

    /**
     * Sets the most bytes that may wait unread; a pump thread then takes packets off the served
     * stream and closes the stream when the limit is passed.
     */
    public void setReadQueueLimit(int bytes) {
        if (bytes <= 0) throw new IllegalArgumentException("limit");
        synchronized (queue) {
            boolean start = limit == 0;
            limit = bytes;
            if (!start) return;
        }
        Thread pump = new Thread(() -> {
            try {
                while (true) {
                    byte[] next = take();
                    synchronized (queue) {
                        if (queuedBytes + next.length > limit) {
                            failure = new IOException("Read queue limit exceeded");
                            queue.clear();
                            queuedBytes = 0;
                            queue.notifyAll();
                            break;
                        }
                        queue.add(next);
                        queuedBytes += next.length;
                        queue.notifyAll();
                    }
                }
                delegate.close();
            } catch (Exception e) {
                synchronized (queue) {
                    failure = e instanceof IOException ? (IOException) e : new IOException(e);
                    queue.notifyAll();
                }
            }
        }, "adb-stream-pump");
        pump.setDaemon(true);
        pump.start();
    }

    public void write(byte[] data) throws IOException, InterruptedException {
        delegate.write(data);
    }

    @Override public void close() throws IOException {
        delegate.close();
    }
}
