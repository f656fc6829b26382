package ca.aldevan.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class Is
{


    /**
     * Convenience method for testing "truth" values.
     * This method is for testing POST/GET values that come in as request params.
     * Checks if the request parameter is indicative of affirmation.
     * @see Is#yes(String)
     */
    public static boolean yes(HttpServletRequest req, String k)
    {
        return yes(req.getParameter(k));
    }

    
    /**
     * Checks for values like: (1, t, true, y, yes, j, ja, on, oui, etc)
     * null / '' returns false.
     */
    public static boolean yes(Object o)
    {
        return yes(o != null ? o.toString() : null);
    }

    /**
     * Checks for values like: (1, t, true, y, yes, j, ja, on, oui, etc)
     * null / '' returns false.
     */
    public static boolean yes(String v)
    {
        // Only the first character decides, plus the second for 'o'. So "yesterday" and "10" count
        // as yes. The English locale keeps lowercasing independent of the server's default locale.
        v = v != null ? v.trim().toLowerCase(Locale.ENGLISH) : "";

        final int vlen = v.length();
        final char c1 = vlen > 0 ? v.charAt(0) : '!';
        final char c2 = vlen > 1 ? v.charAt(1) : '!';

        // The yes and no character sets don't overlap, so a value is never both. Empty, null, or
        // "o" alone is neither.
        switch (c1) {
            case 'j':
            case 'l':
            case 's':
            case 't':
            case 'y':
            case 'z':
            case 'a':  // a, aye, affirmative.
            case 'b':  // both
            case 'i':
            case 'v':
            case 'w':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;

            case 'o':
                // Accepts "on", anything starting with "op", and exactly "oui".
                return (c2 == 'n') || (c2 == 'p') || "oui".equals(v); // on, op..., oui

            default:
                return false;

        }
    }

    
    
    /**
     * Convenience method for testing "false" values.
     * This method is for testing POST/GET values that come in as request params.
     * @see Is#no(String)
     */
    public static boolean no(HttpServletRequest req, String k)
    {
        return no(req.getParameter(k));
    }

    /**
     * Checks for values like: (0, f, false, n, no, off, out, etc)
     * null / '' returns false.
     */
    public static boolean no(Object o)
    {
        return no(o != null ? o.toString() : null);
    }

    /**
     * Checks for values like: (0, f, false, n, no, off, out, etc)
     * null / '' returns false.
     */
    public static boolean no(String v)
    {
        v = v != null ? v.trim().toLowerCase(Locale.ENGLISH) : "";

        final int vlen = v.length();
        final char c1 = vlen > 0 ? v.charAt(0) : '!';
        final char c2 = vlen > 1 ? v.charAt(1) : '!';
        
        switch (c1) {
            case 'd': // dis, don't, do
            case 'e':
            case 'f':
            case 'g':
            case 'n':
            case 'u':
            // Also matches any negative number, such as "-1".
            case '-':
            case '0':
                return true;

            case 'o': // off, out, outre
                // Accepts anything starting with "of", but only exactly "out" or "outre".
                return (c2 == 'f') || (c2 == 'u' && ("out".equals(v) || "outre".equals(v)));

            default:
                return false;
        }
    }





}
