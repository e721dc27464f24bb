/*
 * Masks personal and secret values in diagnostic text with a fixed chain of regular-expression
 * replacements, then caps the length. The patterns are compiled once and shared, and the class
 * keeps no other state.
 */
package info.syvolix.g2modifier;

import java.util.regex.Pattern;

/** What a diagnostic report may carry: no addresses, accounts or secrets, and short values. */
final class DiagnosticPolicy {
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern MAC = Pattern.compile("\\b[0-9A-Fa-f]{2}([:-][0-9A-Fa-f]{2}){5}\\b");
    private static final Pattern IPV4 = Pattern.compile("\\b(\\d{1,3}\\.){3}\\d{1,3}\\b");
    private static final Pattern SECRET = Pattern.compile(
            "(?i)\\b(token|password|passwd|secret|key|auth|cookie|session)([\"']?\\s*[=:]\\s*)[^\\s,;&\"']+");
    private static final Pattern LONG_ID = Pattern.compile("\\b[A-Za-z0-9_-]{32,}\\b");

    private DiagnosticPolicy() {}

    /** Masks e-mails, MAC and IPv4 addresses, secret assignments and long identifiers; null gives "". */
    static String redact(String value) {
        if (value == null) return "";
        String out = EMAIL.matcher(value).replaceAll("[email]");
        out = MAC.matcher(out).replaceAll("[mac]");
        out = IPV4.matcher(out).replaceAll("[ip]");
        // Groups 1 and 2 keep the key name and its separator, so "password: abc" becomes
        // "password: [redacted]". Only the value, up to a space, comma, semicolon, ampersand or
        // quote, is replaced.
        out = SECRET.matcher(out).replaceAll("$1$2[redacted]");
        out = LONG_ID.matcher(out).replaceAll("[id]");
        // Output longer than 512 characters is cut to 512 and gets an ellipsis.
        return out.length() > 512 ? out.substring(0, 512) + "…" : out;
    }
}
