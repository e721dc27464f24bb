// Stand-in for the outside library com.cgutman.adblib, which no package registry serves. It keeps
// only the members this app calls and hands the work on to the served com.tananaev:adblib.
package com.cgutman.adblib;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * One ADB transport over a connected socket. The socket's read timeout bounds every wait: when it
 * expires the transport dies, and connect, open and every stream's read fail instead of blocking.
 */
public final class AdbConnection implements Closeable {
    private final com.tananaev.adblib.AdbConnection delegate;

    private AdbConnection(com.tananaev.adblib.AdbConnection delegate) {
        this.delegate = delegate;
    }

    public static AdbConnection create(Socket socket, AdbCrypto crypto) throws IOException {
        return new AdbConnection(com.tananaev.adblib.AdbConnection.create(socket, crypto.delegate));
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

    /** Opens a service stream such as "shell:id" or "localabstract:name"; a refusal throws. */
    public AdbStream open(String destination) throws IOException, InterruptedException {
        return new AdbStream(delegate.open(destination));
    }

    @Override public void close() throws IOException {
        delegate.close();
    }
}
