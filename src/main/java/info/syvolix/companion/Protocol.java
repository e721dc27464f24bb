package info.syvolix.companion;

/** What the box and the companion phone app share on the wire. */
public final class Protocol {
    private Protocol() {}

    /** The MIME type of a codec key ("h264", "h265", "av1"). */
    public static String mime(String codec) {
        throw new UnsupportedOperationException("pending #11");
    }
}
