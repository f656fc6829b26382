/*
 * Pads the string form of a value with a repeated character until it reaches a requested length,
 * on the right by appending or on the left by prepending. Longer input comes back unchanged, never
 * cut, and null input returns null. The Object and default-character overloads all funnel into the
 * two String methods, and leftWithZeroes builds on left.
 */
package ca.aldevan.util;

/**
 * Pad an object (most likely a String) with a single character ( and default of ' ')
 * to a fixed width.  Don't chop anything.. and always pad to the left ( or right ).
 */
public class Pad {

    public static final char DEFAULT_PAD_CHAR = ' ';

    
    public static String right(Object o, int desiredLength)
    {
        return right(o, DEFAULT_PAD_CHAR, desiredLength);
    }
    
    public static String left(Object o, int desiredLength)
    {
        return left(o, DEFAULT_PAD_CHAR, desiredLength);
    }


    public static String right(Object o, char padChar, int desiredLength)
    {
        return o != null ? right(o.toString(), padChar, desiredLength) : null;
    }

    
    public static String left(Object o, char padChar, int desiredLength)
    {
        return o != null ? left(o.toString(), padChar, desiredLength) : null;
    }

    
    public static String right(String s, int desiredLength)
    {
        return right(s, DEFAULT_PAD_CHAR, desiredLength);
    }
    
    
    public static String right(String s, char padChar, int desiredLength) {

        if (s == null) {
            return s;
        }

        // desiredLength must not be negative, because StringBuilder rejects a negative capacity;
        // otherwise it only sizes the buffer.
        StringBuilder buf = new StringBuilder(desiredLength);
        buf.append(s);

        while (buf.length() < desiredLength) {
            buf.append(padChar);
        }
        return buf.toString();
    }

    public static String leftWithZeroes(long l, int desiredLength)
    {
        String s = Long.toString(l);
        // The minus sign is removed before padding and put back after, so it does not count toward
        // the width: -1 with width 3 gives "-001", while 1111 with width 3 stays "1111".
        s = left(l < 0 ? s.substring(1) : s, '0', desiredLength);
        return l < 0 ? "-" + s : s;
    }

    public static String left(String s, int desiredLength)
    {
        return left(s, DEFAULT_PAD_CHAR, desiredLength);
    }

    
    public static String left(String s, char padChar, int desiredLength)
    {
        if (s == null) {
            return s;
        }
        

        StringBuilder buf = new StringBuilder(desiredLength);

        int len = s.length();
        // Counts the pad characters added so far plus the length of s: for "7" and width 3, two
        // pad characters go in before it, giving "  7".
        while (buf.length() + len < desiredLength) {
            buf.append(padChar);
        }
        buf.append(s);
        return buf.toString();
    }
    
    
    public static void main(String[] args)
    {
        System.out.println(leftWithZeroes(0, 3));
        System.out.println(leftWithZeroes(1, 3));
        System.out.println(leftWithZeroes(11, 3));
        System.out.println(leftWithZeroes(111, 3));
        System.out.println(leftWithZeroes(1111, 3));
        System.out.println(leftWithZeroes(0, 3));
        System.out.println(leftWithZeroes(-1, 3));
        System.out.println(leftWithZeroes(-11, 3));
        System.out.println(leftWithZeroes(-111, 3));
        System.out.println(leftWithZeroes(-1111, 3));
    }
    
    
}
