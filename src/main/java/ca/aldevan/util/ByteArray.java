/*
 * Wraps a byte array, usually a 16-byte identifier, and gives it content-based equality, hashing
 * and ordering. It also converts the bytes to and from hex and URL-safe base64 text. Text input
 * passes through Hex, Pad and Base64 before landing in the final bytes reference. toBase64 strips
 * leading 'A' characters, and the constructor pads short base64 back out with 'A' to 22
 * characters.
 */
package ca.aldevan.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class ByteArray implements Comparable<ByteArray>, Serializable, Cloneable {
    public final byte[] bytes;
    /**
     * Cached hash, where Integer.MIN_VALUE means not yet computed; a real hash equal to MIN_VALUE
     * is simply recomputed on each call.
     */
    private int hashCode = Integer.MIN_VALUE;

    public ByteArray() {
        this.bytes = null;
    }

    public ByteArray(long l) {
        // Goes through the hex path: 255 becomes "ff" and is padded to 32 hex digits, so the value
        // sits right-aligned in that field.
        this(Long.toHexString(l));
    }

    public ByteArray(byte[] b) {
        bytes = b;
    }

    public ByteArray(String hexGUID) {
        this(hexGUID, false);
    }

    /**
     * A "0x" or "0X" prefix forces the value to be treated as hex, even if
     * isBase64 is set.
     */
    public ByteArray(String guid, boolean isBase64) {
        String cleanBase64 = guid != null ? guid.trim() : "";
        String cleanHex;

        if (guid != null) {
            if (cleanBase64.startsWith("0x") || cleanBase64.startsWith("0X")) {
                isBase64 = false;
            }

            cleanHex = Hex.cleanHex(cleanBase64);

            // Base64 is used only when asked for and the cleaned text is not 32 hex digits.
            // Otherwise the text is taken as hex, padded with '0' to 32 digits and re-encoded to
            // base64, so both paths end in Base64.decode.
            if (isBase64 && cleanHex.length() != 32) {
                if (cleanBase64.length() >= 1 && cleanBase64.length() < 22) {
                    // In base64 'A' stands for six zero bits, so left-padding to 22 characters,
                    // enough for 16 bytes, restores the leading zeros that toBase64 trims. Empty
                    // text is left empty and decodes to null.
                    cleanBase64 = Pad.left(cleanBase64, 'A', 22);
                }
            } else {
                cleanHex = Pad.left(cleanHex, '0', 32);
                cleanBase64 = Base64.encode(Hex.decode(cleanHex));
            }
        }

        bytes = guid != null ? Base64.decode(cleanBase64) : null;
    }

    @Override
    public boolean equals(Object o) {
        // Compares content against either a raw byte[] or another ByteArray; any other type is
        // unequal.
        if (o instanceof byte[]) {
            return java.util.Arrays.equals(bytes, (byte[]) o);
        } else if (o instanceof ByteArray) {
            return java.util.Arrays.equals(bytes, ((ByteArray) o).bytes);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        if (hashCode == Integer.MIN_VALUE) {
            hashCode = java.util.Arrays.hashCode(bytes);
        }

        return hashCode;
    }

    public String toBase64() {
        if (bytes == null) {
            return null;
        } else if (bytes.length == 0) {
            return "";
        }

        return Base64.trim(Base64.encode(bytes));
    }

    public String toHexString() {
        if (bytes == null) {
            return null;
        } else if (bytes.length == 0) {
            return "";
        }

        return Pad.left(Hex.encode(bytes), '0', 32);
    }

    @Override
    public String toString() {
        if (bytes == null || bytes.length == 0) {
            return "[]";
        }

        final StringBuilder buf = new StringBuilder(bytes.length * 2);
        buf.append("[");

        for (byte b : bytes) {
            final int i = Bytes.toInt(b);
            buf.append(Pad.left(Integer.valueOf(i), 3)).append(',');
        }

        buf.setCharAt(buf.length() - 1, ']');
        return buf.toString();
    }

    public String toStringForLDAP() {
        // Requires non-null bytes. Each byte becomes a backslash and two hex digits, with a zero
        // added below 16, so 10 becomes \0a.
        final StringBuilder buf = new StringBuilder(bytes.length * 3);

        for (byte b : bytes) {
            final int i = Bytes.toInt(b);
            buf.append('\\');
            if (i < 16) {
                buf.append('0');
            }
            buf.append(Integer.toHexString(i));
        }

        return buf.toString();
    }

    @Override
    public int compareTo(ByteArray ba) {
        return NullSafe.compare(bytes, ba.bytes);
    }

    // Debugging
    public static void main(String[] args) throws Exception {
        ByteArray b1 = new ByteArray("h\u00e9llo".getBytes("UTF-8"));
        ByteArray b2 = new ByteArray("h\u00e9llO".getBytes("UTF-8"));
        ByteArray b3 = new ByteArray("hello".getBytes("UTF-8"));
        ByteArray b4 = new ByteArray("hell".getBytes("UTF-8"));
        ByteArray b5 = new ByteArray("help".getBytes("UTF-8"));
        ByteArray b6 = new ByteArray("hello".getBytes("UTF-8"));
        ByteArray b7 = new ByteArray("helloo".getBytes("UTF-8"));
        ByteArray b8 = new ByteArray(new byte[0]);
        ByteArray b9 = new ByteArray(new byte[16]);
        final ArrayList<ByteArray> al = new ArrayList<ByteArray>();

        al.add(b1);
        al.add(b2);
        al.add(b3);
        al.add(b4);
        al.add(b5);
        al.add(b6);
        al.add(b7);
        al.add(b8);
        al.add(b9);

        Collections.sort(al);

        for (ByteArray ba : al) {
            System.out.println(ba);
        }
    }
}
