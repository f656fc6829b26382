/*
 * Three-way comparisons for primitives that return exactly -1, 0 or 1 without subtracting, so they
 * cannot overflow; also holds one generic value with a setter and getter.
 */
package ca.aldevan.util;

public class Compare<A> {
    A blah;

    public static int booleans(boolean b1, boolean b2) {
        // true sorts above false.
        return b1 == b2 ? 0 : (b1 ? 1 : -1);
    }

    public static int bytes(byte b1, byte b2) {
        return b1 > b2 ? 1 : (b1 == b2 ? 0 : -1);
    }

    public static int shorts(short s1, short s2) {
        return s1 > s2 ? 1 : (s1 == s2 ? 0 : -1);
    }

    public static int chars(char c1, char c2) {
        return c1 > c2 ? 1 : (c1 == c2 ? 0 : -1);
    }

    public static int ints(int i1, int i2) {
        return i1 > i2 ? 1 : (i1 == i2 ? 0 : -1);
    }

    public static int longs(long l1, long l2) {
        return l1 > l2 ? 1 : (l1 == l2 ? 0 : -1);
    }

    public void setBlah(A blah) {
        this.blah = blah;
    }

    public A getBlah() {
        return blah;
    }
}
