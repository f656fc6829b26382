package ca.aldevan.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class Numbers
{
    
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    public static final BigDecimal ONE_BILLION = new BigDecimal(1000000000);

    
    private static final DecimalFormat PERCENTAGE_NO_DECIMAL = new DecimalFormat("###0");


    // ------------------------------------------------------------------------
    //  Number Formatting
    // ------------------------------------------------------------------------
    

    /**
     * Returns a string percentage of a fraction double.
     * Example: 0.01 -> %&nbsp;1
     * 0.5 -> %&nbsp;50
     * 1.5 -> %&nbsp;150
     *
     * @param dub a fraction, hopefully less than 1
     * @param zeroMeans100 set to true if a null or zero dub means 100%.
     */
    public static String formatPercent(Double dub, boolean zeroMeans100)
    {
        double d = dub != null ? dub : 0;
        if (d == 0 && zeroMeans100) {
            d = 1;
        }
        // DecimalFormat is not thread-safe, so the shared instance is locked. The pattern rounds
        // to a whole number: 0.5 gives "%&nbsp;50", and null with zeroMeans100 gives "%&nbsp;100".
        synchronized (PERCENTAGE_NO_DECIMAL) {
            return "%&nbsp;" + PERCENTAGE_NO_DECIMAL.format(d * 100d);
        }
    }
    
    
    /**
     * Returns a string percentage of a fraction double.
     * Example: 0.01 -> 1
     * 0.5 -> 50
     * 1.5 -> 150
     *
     * @param dub a fraction, hopefully less than 1
     * @param zeroMeans100 set to true if a null or zero dub means 100%.
     */
    public static String formatPercentHTMLForm(Double dub, boolean zeroMeans100)
    {
        double d = dub != null ? dub : 0;
        if (d == 0 && zeroMeans100) {
            d = 1;
        }
        synchronized (PERCENTAGE_NO_DECIMAL) {
            return PERCENTAGE_NO_DECIMAL.format(d * 100d);
        }
    }
    

    /**
     * Returns a BigDecimal percentage of a String percentage.  Handles commas and such.
     * @return BigDecimal or null if bogus
     */
    public static BigDecimal extractPercent(String s)
    {
        if (s != null && !"".equals(s)) {

            StringBuilder buf = new StringBuilder(s.length());
            boolean allDecimals = true;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // A comma counts as a decimal point, so "12,5 %" gives 12.5. Input made only of
                // points and commas (or with no digits) returns null.
                boolean isDecimalPoint = '.' == c || ',' == c;
                if (isDecimalPoint || Character.isDigit(c)) {
                    buf.append(c == ',' ? '.' : c);
                    allDecimals = allDecimals && isDecimalPoint;
                }
            }
            s = buf.toString();

            try {
                return s.length() > 0 && !allDecimals ? new BigDecimal(s) : null;
            } catch (NumberFormatException e) {
                // more than one separator, as in "1,234.5 %"
                return null;
            }

        } else {
            return null;
        }
    }
    

    /**
     * Extracts digit chars from String.
     * xxx-xxx-xxxx to xxxxxxxxxx
     * 1 (888) 999-1234 to 18889991234
     */
    public static String extractDigits(String s)
    {
        if (s != null && !"".equals(s)) {
            
            s = s.trim();

            StringBuilder buf = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                
                char c = s.charAt(i);

                // a period or comma before the last two chars starts a decimal value (cents!)
                // so we stop processing at that point; other periods separate digit groups.
                if ((c == '.' || c == ',') && i + 3 == s.length()) {
                    break;
                }

                if (Character.isDigit(c)) {
                    buf.append(c);
                }
            }

            return buf.toString();

        } else {
            // null and "" are returned unchanged.
            return s;
        }
    }


    /**
     * 234567-8901 -> 234-567-8901
     * 12345678901 -> 234-567-8901
     * 2345678 -> 604-234-5678
     * digits beyond the tenth become an extension; up to 5 digits are returned as is.
     */
    public static String toTelephone(String s)
    {
        if (s != null && !"".equals(s)) {

            String digits = extractDigits(s);
            if ("".equals(digits)) {
                return digits;
            }
            
            // The 604 prefix is applied before the leading-1 check, so seven digits never lose a
            // leading 1. Example: "9876543" gives "604-987-6543".
            if (digits.length() == 7) {
                digits = "604" + digits;
            }

            // "19876543210" gives "987-654-3210". The input "1" alone becomes "".
            if (digits.charAt(0) == '1') {
                digits = digits.substring(1);
            }
            int len = digits.length();

            if (len >= 10) {

                StringBuilder buf = new StringBuilder();
                buf.append(digits.substring(0, 3));
                buf.append('-');
                buf.append(digits.substring(3, 6));
                buf.append('-');
                buf.append(digits.substring(6, 10));

                // Example: twelve digits "987654321098" give "987-654-3210 x 98".
                if (len > 10) {
                    buf.append(" x ");
                    buf.append(digits.substring(10));
                }

                return buf.toString();

            } else if (len <= 5) {
                return digits;

            } else {

                // Six to nine digits split off the last four: "987654" gives "98-7654".
                StringBuilder buf = new StringBuilder();
                buf.append(digits.substring(0, len - 4));
                buf.append('-');
                buf.append(digits.substring(len - 4));

                return buf.toString();
            }
        } else {
            return s;
        }
    }



    /**
     * Parses a trimmed String into a Long; null if empty or not a number.
     */
    public static Long toLong(String s)
    {
        s = s != null ? s.trim() : "";
        if (!"".equals(s)) {
            try {
                // Any surrounding whitespace was already trimmed. Overflow and non-numeric text
                // both give null.
                return new Long(s);
            } catch (NumberFormatException nfe) {
                return null;
            }
        } else {
            return null;
        }
    }


    public static boolean isLong(String s)
    {
        return toLong(s) != null;
    }



    public static void main(String[] args)
    {
        System.out.println(toTelephone("abcd"));
        System.out.println(toTelephone("9876543210"));
        System.out.println(toTelephone("19876543210"));
        System.out.println(toTelephone("987-654-3210"));
        System.out.println(toTelephone("1-987-654-3210"));

        System.out.println(toTelephone("9"));
        System.out.println(toTelephone("98"));
        System.out.println(toTelephone("987"));
        System.out.println(toTelephone("9876"));
        System.out.println(toTelephone("98765"));
        System.out.println(toTelephone("987654"));
        System.out.println(toTelephone("9876543"));
        System.out.println(toTelephone("98765432"));
        System.out.println(toTelephone("987654321"));
        System.out.println(toTelephone("9876543210"));
        System.out.println(toTelephone("98765432109"));
        System.out.println(toTelephone("987654321098"));
        System.out.println(toTelephone("9876543210987"));
        System.out.println(toTelephone("98765432109876"));
        System.out.println(toTelephone("987654321098765"));
        System.out.println(toTelephone("9876543210987654"));

    }

}
