package ca.aldevan.util;

import org.apache.commons.codec.DecoderException;

/**
 * Hex text for byte arrays, in lower case, two digits a byte.
 */
public class Hex {

    public static String encode(byte[] bytes) {
        return org.apache.commons.codec.binary.Hex.encodeHexString(bytes);
    }

    public static byte[] decode(String hex) {
        try {
            return org.apache.commons.codec.binary.Hex.decodeHex(hex);
        } catch (DecoderException de) {
            throw new IllegalArgumentException(de);
        }
    }

    /**
     * Keeps only the hex digits, after a leading "0x" or "0X": "{2EFA-7FE7}" gives "2EFA7FE7".
     */
    public static String cleanHex(String s) {
        s = s != null ? s.trim() : "";
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        StringBuilder buf = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (Character.digit(c, 16) >= 0 && c < 128) {
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
