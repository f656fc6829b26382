/*
 * Answers whether at least one of several values is null, or at least one equals a given x. It
 * takes two to six arguments or an array. The shorter overloads widen to the six-argument forms,
 * and equality checks end in the array version, which compares through NullSafe.equals and stops
 * at the first match.
 */
package ca.aldevan.util;

public class Any {
    /**
     * Private non-null placeholder used to pad the shorter overloads; being non-null it can never
     * make areNull true, and no caller can pass this same object in.
     */
    private static final Object O = new Object();

    public static boolean areNull(final Object a, final Object b) {
        return a == null || b == null;
    }

    public static boolean areNull(final Object a, final Object b, final Object c) {
        return a == null || b == null || c == null;
    }

    public static boolean areNull(final Object a, final Object b, final Object c,
            final Object d) {
        return areNull(a, b, c, d, O, O);
    }

    public static boolean areNull(final Object a, final Object b, final Object c,
            final Object d, final Object e) {
        return areNull(a, b, c, d, e, O);
    }

    public static boolean areNull(final Object a, final Object b, final Object c,
            final Object d, final Object e, final Object f) {
        return a == null || b == null || c == null || d == null || e == null || f == null;
    }

    /**
     * A null array counts as containing a null; an empty array gives false because there is
     * nothing to find.
     */
    public static boolean areNull(final Object[] objs) {
        if (objs == null) {
            return true;
        }
        for (Object o : objs) {
            if (o == null) {
                return true;
            }
        }
        return false;
    }

    public static boolean areEqualToX(final Object x, final Object a, final Object b) {
        return areEqualToX(x, a, b, O, O, O, O);
    }

    public static boolean areEqualToX(final Object x, final Object a, final Object b,
            final Object c) {
        return areEqualToX(x, a, b, c, O, O, O);
    }

    public static boolean areEqualToX(final Object x, final Object a, final Object b,
            final Object c, final Object d) {
        return areEqualToX(x, a, b, c, d, O, O);
    }

    public static boolean areEqualToX(final Object x, final Object a, final Object b,
            final Object c, final Object d, final Object e) {
        return areEqualToX(x, a, b, c, d, e, O);
    }

    public static boolean areEqualToX(final Object x, final Object a, final Object b,
            final Object c, final Object d, final Object e, final Object f) {
        final Object[] objs = { a, b, c, d, e, f };
        return areEqualToX(x, objs);
    }

    /**
     * An empty array gives false here, whereas All.areEqualToX returns true for it.
     */
    public static boolean areEqualToX(final Object x, final Object[] objs) {
        if (objs == null) {
            return false; // can't be null and really equal X
        }
        for (Object o : objs) {
            if (NullSafe.equals(x, o)) {
                return true;
            }
        }
        return false;
    }
}
