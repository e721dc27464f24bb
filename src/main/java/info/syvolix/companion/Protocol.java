package info.syvolix.companion;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * What the box and the companion phone app share on the wire. The phone opens TLS to the box's
 * PORT, trusting only the certificate whose SHA-256 is the QR's pin, and sends HELLO with the QR's
 * token. Frames are a type byte and fields in DataOutput form; every phone frame is answered by
 * OK or ERROR (text), LIST's OK holds the names one a line and FETCH is answered by FILE. VIDEO
 * frames (int length, bytes) follow a granted SCREEN at any time. A refused token closes.
 */
public final class Protocol {
    public static final int PORT = 47517;
    /** Box: OK(text), ERROR(text), VIDEO(int n, bytes), FILE(name, long n, bytes). */
    public static final byte OK = 0, ERROR = 1, VIDEO = 2, FILE = 3;
    /**
     * Phone: HELLO(token), KEY(int code), TOUCH and MOUSE(byte action, int x, int y), TEXT(text),
     * SCREEN(codec), FILE(name, long n, bytes) into the received-files folder, SETTINGS(name,
     * long n, bytes) from another box's export, LIST and FETCH(name) of this box's exports.
     */
    public static final byte HELLO = 10, KEY = 11, TOUCH = 12, MOUSE = 13, TEXT = 14, SCREEN = 15,
            SETTINGS = 16, LIST = 17, FETCH = 18;

    private Protocol() {}

    /** The MIME type of a codec key ("h264", "h265", "av1"). */
    public static String mime(String codec) {
        switch (codec) {
            case "h264": return "video/avc";
            case "h265": return "video/hevc";
            case "av1": return "video/av01";
            default: throw new IllegalArgumentException("Unknown codec " + codec);
        }
    }

    /** Moves exactly size bytes of a frame body to out, or skips them when out is null. */
    public static void copy(DataInputStream in, OutputStream out, long size) throws IOException {
        if (size < 0) throw new IOException("Bad size");
        byte[] block = new byte[64 * 1024];
        while (size > 0) {
            int n = in.read(block, 0, (int) Math.min(block.length, size));
            if (n < 0) throw new EOFException();
            if (out != null) out.write(block, 0, n);
            size -= n;
        }
    }
}
