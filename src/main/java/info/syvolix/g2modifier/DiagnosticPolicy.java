package info.syvolix.g2modifier;

final class DiagnosticPolicy {
    private DiagnosticPolicy() {}

    static String redact(String value) {
        throw new UnsupportedOperationException("pending #7");
    }
}
