package ca.aldevan.util;

public class Base64 {
    /**
     * Strips leading 'A' characters, which are all-zero base64 digits, but always keeps the last
     * character: "AAB" gives "B" and "AAA" gives "A". The input must be non-empty.
     */
    public static String trim(String base64) {
        int i = 0;

        for (char c = base64.charAt(i); c == 'A'; c = base64.charAt(i)) {
            if (++i >= base64.length()) {
                i--;
                break;
            }
        }
        return base64.substring(i);
    }

    public static byte[] decode(String s) {
        // Null or blank input returns null rather than an empty array.
        s = s != null ? s.trim() : "";
        return "".equals(s) ? null : org.apache.commons.codec.binary.Base64
                .decodeBase64(s);
    }

    /**
     * Encodes the int's bytes from most-significant to least-significant.
     */
    public static String encode(int i) {
        // The byte cast keeps only the low 8 bits, so the sign extension from shifting the top
        // byte has no effect. For example 0x01020304 gives the bytes 1, 2, 3, 4, which is 6
        // URL-safe characters without padding.
        final byte[] bytes = { (byte) ((i & 0xFF000000) >> 24),
                (byte) ((i & 0x00FF0000) >> 16), (byte) ((i & 0x0000FF00) >> 8),
                (byte) ((i & 0x000000FF) >> 0) };
        return encode(bytes);
    }

    /**
     * Encodes the long's bytes from most-significant to least-significant.
     */
    public static String encode(long i) {
        final byte[] bytes = { (byte) ((i & 0xFF00000000000000L) >> 56),
                (byte) ((i & 0x00FF000000000000L) >> 48),
                (byte) ((i & 0x0000FF0000000000L) >> 40),
                (byte) ((i & 0x000000FF00000000L) >> 32),
                (byte) ((i & 0x00000000FF000000L) >> 24),
                (byte) ((i & 0x0000000000FF0000L) >> 16),
                (byte) ((i & 0x000000000000FF00L) >> 8),
                (byte) ((i & 0x00000000000000FFL) >> 0) };
        return encode(bytes);
    }

    /**
     * Does a URL Safe version and returns a String result, not a byte array,
     * since base64 is defined as strictly ASCII.
     */
    public static String encode(final byte[] b) {
        // A null or empty array returns null, not "".
        return b == null || b.length == 0 ? null : org.apache.commons.codec.binary.Base64
                .encodeBase64URLSafeString(b);
    }
}
