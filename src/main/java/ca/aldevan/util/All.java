/*
 * Answers whether all of several values are null, or whether all of them equal a given x. It takes
 * two to six arguments or an array. The fixed-arity overloads pad out to the six-argument forms,
 * and the six-argument equality form packs its values into an array for the array version, which
 * compares through NullSafe.equals.
 */
package ca.aldevan.util;

public class All {
    public static boolean areNull(Object a, Object b) {
        return a == null && b == null;
    }

    public static boolean areNull(Object a, Object b, Object c) {
        return a == null && b == null && c == null;
    }

    public static boolean areNull(Object a, Object b, Object c, Object d) {
        // Pads with null so that only a to d decide the result.
        return areNull(a, b, c, d, null, null);
    }

    public static boolean areNull(Object a, Object b, Object c, Object d, Object e) {
        return areNull(a, b, c, d, e, null);
    }

    public static boolean areNull(Object a, Object b, Object c, Object d, Object e,
            Object f) {
        return a == null && b == null && c == null && d == null && e == null
                && f == null;
    }

    /**
     * A null array counts as all null, and so does an empty one, since the loop never finds a
     * non-null element.
     */
    public static boolean areNull(Object[] objs) {
        if (objs == null) {
            return true;
        }
        for (Object o : objs) {
            if (o != null) {
                return false;
            }
        }
        return true;
    }

    public static boolean areEqualToX(Object x, Object a, Object b) {
        // Unused slots are filled with x itself, the value every slot is tested against.
        return areEqualToX(x, a, b, x, x, x, x);
    }

    public static boolean areEqualToX(Object x, Object a, Object b, Object c) {
        return areEqualToX(x, a, b, c, x, x, x);
    }

    public static boolean areEqualToX(Object x, Object a, Object b, Object c, Object d) {
        return areEqualToX(x, a, b, c, d, x, x);
    }

    public static boolean areEqualToX(Object x, Object a, Object b, Object c, Object d,
            Object e) {
        return areEqualToX(x, a, b, c, d, e, x);
    }

    public static boolean areEqualToX(Object x, Object a, Object b, Object c, Object d,
            Object e, Object f) {
        final Object[] objs = { a, b, c, d, e, f };
        return areEqualToX(x, objs);
    }

    /**
     * An empty array gives true because no element fails the test; the first element not equal to
     * x stops the scan.
     */
    public static boolean areEqualToX(Object x, Object[] objs) {
        if (objs == null) {
            return false; // can't be null and really equal X
        }
        for (Object o : objs) {
            if (!NullSafe.equals(x, o)) {
                return false;
            }
        }
        return true;
    }
}
