package ca.aldevan.util;

/**
 * Comparisons where either side may be null. null equals null and sorts first.
 */
public class NullSafe {

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String trim(String s) {
        return s != null ? s.trim() : null;
    }

    public static <T extends Comparable<T>> int compare(T a, T b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    /**
     * Byte by byte, signed; a shorter array that is a prefix of the other sorts first.
     */
    public static int compare(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        for (int i = 0; i < a.length && i < b.length; i++) {
            int c = Compare.bytes(a[i], b[i]);
            if (c != 0) {
                return c;
            }
        }
        return Compare.ints(a.length, b.length);
    }

    public static int compareIgnoreCase(String a, String b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareToIgnoreCase(b);
    }

    /**
     * The larger of the two; null only when both are null.
     */
    public static <T extends Comparable<T>> T max(T a, T b) {
        return compare(a, b) >= 0 ? a : b;
    }
}
