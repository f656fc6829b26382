/*
 * Small array helpers: in-place reversal, copying out the non-null elements, and brace-wrapped
 * text for int and object arrays.
 */
package ca.aldevan.util;

import java.lang.reflect.Array;

public class Arrays {
    /**
     * Swaps mirrored pairs up to the middle. For length 5, lastPos is 4, positions (0,4) and (1,3)
     * swap, and index 2 stays. Null arrays and arrays of length 0 or 1 are left as they are.
     */
    public static void reverse(final Object[] array) {
        if (array == null || array.length <= 1) {
            return;
        }

        final int lastPos = array.length - 1;

        for (int i = 0; i < array.length / 2; i++) {
            Object x = array[i];
            Object y = array[lastPos - i];
            array[i] = y;
            array[lastPos - i] = x;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] removeNulls(T[] array) {
        if (array == null || array.length == 0) {
            return array;
        }

        int count = 0;

        for (T o : array) {
            if (o != null) {
                count++;
            }
        }

        final Class type = array.getClass();
        // Creating the copy through reflection keeps the runtime component type, so a String[]
        // input yields a String[] and not an Object[] that would fail the cast at the caller. A
        // non-empty input always yields a new array, even when it has no nulls.
        final T[] tmp = (T[]) Array.newInstance(type.getComponentType(), count);
        int pos = 0;

        for (T o : array) {
            if (o != null) {
                tmp[pos++] = o;
            }
        }

        return tmp;
    }

    public static String toString(final int[] array) {
        if (array == null) {
            return null;
        }

        final StringBuilder buf = new StringBuilder(4096);

        buf.append("{");

        for (int i : array) {
            buf.append(Integer.toString(i)).append(", ");
        }

        // Each element leaves a trailing ", ". For {1, 2} the buffer is "{1, 2, "; the last comma
        // becomes "}", giving "{1, 2} ", and the substring drops the final space. An empty array
        // becomes "{} " and then "{}".
        if (buf.length() > 1) {
            buf.replace(buf.length() - 2, buf.length() - 1, "}");
        } else {
            buf.append("} ");
        }

        return buf.toString().substring(0, buf.length() - 1);
    }

    public static String toString(final Object[] array) {
        if (array == null) {
            return null;
        }

        final StringBuilder buf = new StringBuilder(4096);

        buf.append("{");

        for (Object o : array) {
            buf.append(String.valueOf(o)).append(", ");
        }

        if (buf.length() > 1) {
            buf.replace(buf.length() - 2, buf.length() - 1, "}");
        } else {
            buf.append("} ");
        }

        return buf.toString().substring(0, buf.length() - 1);
    }

    // Debugging
    public static void main(String[] args) {
        reverse(args);
        final StringBuilder buf = new StringBuilder();

        for (String s : args) {
            buf.append(s).append(", ");
        }
    
        final String s = buf.toString();
        System.out.println(s.substring(0, Math.max(0, s.length() - 2)));
    }
}
