package info.syvolix.g2modifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import info.syvolix.companion.Protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/** The LAN service a paired phone uses. */
public final class CompanionService extends Service {
    static volatile boolean running;
    static volatile String status = "";
    private static ServerSocket server;
    /** Paired phones' connections, closed together by stopAccess and revoke. */
    private static final Set<Socket> phones = ConcurrentHashMap.newKeySet();

    /**
     * Starts the service again on Home resume while the stored enabled flag is set; stopAccess
     * clears that flag, so stopped access stays stopped.
     */
    public static void resumeEnabled(Context context) {
        if (!CompanionIdentity.prefs(context).getBoolean("enabled", false)) return;
        try {
            context.startForegroundService(new Intent(context, CompanionService.class));
        } catch (RuntimeException error) {
            Log.w("TZ-COMPANION", "Companion service unavailable", error);
        }
    }

    static void stopAccess(Context context) {
        CompanionIdentity.prefs(context).edit().putBoolean("enabled", false).commit();
        context.stopService(new Intent(context, CompanionService.class));
        shutdown();
    }

    private static synchronized void shutdown() {
        running = false;
        status = "";
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        server = null;
        disconnect();
    }

    static void disconnect() {
        for (Socket phone : phones) try { phone.close(); } catch (IOException ignored) {}
    }

    private static void updateStatus() {
        int n = phones.size();
        status = n == 0 ? "Waiting for the phone · port " + Protocol.PORT : n == 1 ? "Phone connected" : n + " phones connected";
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("companion", "Companion", NotificationManager.IMPORTANCE_LOW));
        startForeground(71, new Notification.Builder(this, "companion")
                .setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("Companion access is on").build());
        synchronized (CompanionService.class) {
            if (!running) {
                running = true;
                status = "Starting…";
                new Thread(this::listen, "companion-listen").start();
            }
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    private void listen() {
        ServerSocket listening = null;
        try {
            listening = CompanionIdentity.tls(this).getServerSocketFactory().createServerSocket();
            listening.setReuseAddress(true);
            synchronized (CompanionService.class) {
                if (!running) { listening.close(); return; }
                server = listening;
            }
            listening.bind(new InetSocketAddress(Protocol.PORT));
            updateStatus();
            while (true) {
                Socket phone = listening.accept();
                new Thread(() -> new Phone(phone).run(), "companion-phone").start();
            }
        } catch (Exception e) {
            try { if (listening != null) listening.close(); } catch (IOException ignored) {}
            synchronized (CompanionService.class) {
                if (running && server == listening) {
                    Log.w("TZ-COMPANION", "Companion service stopped", e);
                    running = false;
                    status = "";
                }
            }
        }
    }

    /** One phone's connection: pairing, then one answer per frame. */
    private final class Phone {
        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        CompanionCapture capture;
        boolean video;

        Phone(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket ignored = socket) {
                InetAddress from = socket.getInetAddress();
                if (!from.isLoopbackAddress() && !from.isSiteLocalAddress() && !from.isLinkLocalAddress()) return;
                socket.setSoTimeout(15_000);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                String token = in.readByte() == Protocol.HELLO ? in.readUTF() : null;
                if (!CompanionIdentity.accepts(CompanionService.this, token)) { reply(Protocol.ERROR, "Not paired"); return; }
                socket.setSoTimeout(0);
                phones.add(socket);
                updateStatus();
                Point size = new Point();
                getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
                reply(Protocol.OK, size.x + "x" + size.y);
                while (true) {
                    byte type = in.readByte();
                    if (!CompanionIdentity.accepts(CompanionService.this, token)) { reply(Protocol.ERROR, "Not paired"); return; }
                    frame(type);
                }
            } catch (Exception ended) {
                // The phone went away, or access was stopped or revoked.
            } finally {
                if (capture != null) capture.close();
                if (phones.remove(socket) && running) updateStatus();
            }
        }

        void frame(byte type) throws Exception {
            switch (type) {
                case Protocol.KEY: {
                    int code = in.readInt();
                    act(() -> { control().key(code); return ""; });
                    return;
                }
                case Protocol.TOUCH:
                case Protocol.MOUSE: {
                    int action = in.readByte(), x = in.readInt(), y = in.readInt();
                    act(() -> {
                        if (type == Protocol.TOUCH) control().touch(action, x, y); else control().mouse(action, x, y);
                        return "";
                    });
                    return;
                }
                case Protocol.TEXT: {
                    String text = in.readUTF();
                    act(() -> { control().text(text); return ""; });
                    return;
                }
                case Protocol.SCREEN: {
                    String codec = in.readUTF();
                    act(() -> screen(codec));
                    return;
                }
                case Protocol.FILE: {
                    String name = in.readUTF().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("^[.\\s]+|\\s+$", "");
                    long size = in.readLong();
                    OutputStream target;
                    try {
                        target = received(name.isEmpty() ? "file" : name);
                    } catch (Exception e) {
                        Protocol.copy(in, null, size);
                        reply(Protocol.ERROR, String.valueOf(e.getMessage()));
                        return;
                    }
                    try (OutputStream file = target) { Protocol.copy(in, file, size); }
                    reply(Protocol.OK, name);
                    return;
                }
                case Protocol.SETTINGS: {
                    String name = in.readUTF();
                    long size = in.readLong();
                    if (size < 0 || size > 1 << 20) throw new IOException("Settings file too large");
                    byte[] body = new byte[(int) size];
                    in.readFully(body);
                    act(() -> { MigrationExports.apply(CompanionService.this, name, body); return name; });
                    return;
                }
                case Protocol.LIST:
                    reply(Protocol.OK, String.join("\n", MigrationExports.names(CompanionService.this)));
                    return;
                case Protocol.FETCH: {
                    String name = in.readUTF();
                    File file = MigrationExports.names(CompanionService.this).contains(name)
                            ? new File(MigrationExports.dir(CompanionService.this), name) : null;
                    if (file == null) { reply(Protocol.ERROR, "Not shared"); return; }
                    synchronized (out) {
                        out.writeByte(Protocol.FILE);
                        out.writeUTF(name);
                        out.writeLong(file.length());
                        try (InputStream body = new FileInputStream(file)) {
                            Protocol.copy(new DataInputStream(body), out, file.length());
                        }
                        out.flush();
                    }
                    return;
                }
                default:
                    throw new IOException("Unknown frame " + type);
            }
        }

        /** Runs an action and answers OK with its text, or ERROR with its failure. */
        void act(Callable<String> action) throws IOException {
            String answer;
            byte type = Protocol.OK;
            try {
                answer = action.call();
            } catch (Exception e) {
                type = Protocol.ERROR;
                answer = String.valueOf(e.getMessage());
            }
            reply(type, answer);
        }

        void reply(byte type, String text) throws IOException {
            synchronized (out) {
                out.writeByte(type);
                out.writeUTF(text);
                out.flush();
            }
        }

        CompanionCapture control() throws Exception {
            if (capture == null) {
                CompanionCapture opened = new CompanionCapture(CompanionService.this, null);
                opened.ready();
                capture = opened;
            }
            return capture;
        }

        /** Replaces a control-only capture by one with video, whose chunks go out as VIDEO frames. */
        String screen(String codec) throws Exception {
            if (video) return "";
            CompanionCapture opened = new CompanionCapture(CompanionService.this, codec);
            opened.ready();
            if (capture != null) capture.close();
            capture = opened;
            video = true;
            new Thread(() -> {
                byte[] block = new byte[64 * 1024];
                InputStream stream = opened.input();
                try {
                    for (int n; (n = stream.read(block, 0, block.length)) > 0; ) {
                        synchronized (out) {
                            out.writeByte(Protocol.VIDEO);
                            out.writeInt(n);
                            out.write(block, 0, n);
                            out.flush();
                        }
                    }
                } catch (IOException ended) {
                    // The capture or the phone closed.
                }
            }, "companion-video").start();
            return "";
        }
    }

    /** The chosen folder (a document tree), else Download/ACME Companion; names already there are kept. */
    private OutputStream received(String name) throws Exception {
        String folder = CompanionIdentity.prefs(this).getString("folder", null);
        if (folder != null) {
            Uri tree = Uri.parse(folder);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            Uri document = DocumentsContract.createDocument(getContentResolver(),
                    DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)),
                    mime == null ? "application/octet-stream" : mime, name);
            if (document == null) throw new IOException("Folder unavailable");
            return getContentResolver().openOutputStream(document);
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ACME Companion");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++) file = new File(dir, "(" + i + ") " + name);
        return new FileOutputStream(file);
    }
}
