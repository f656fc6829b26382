package ca.aldevan.util;

public class HTML {
    public static String trim(Object o) {
        return trim(o, false);
    }

    /**
     * A blank value becomes &nbsp; so that table cells keep their content. Spaces are swapped for
     * &nbsp; only after encoding, so the inserted entities are not escaped again.
     */
    public static String trim(Object o, boolean preserveInternalSpaces) {
        String trimmed = Strings.trim(o);
        trimmed = "".equals(trimmed) ? "&nbsp;" : encode(trimmed);
        
        if (preserveInternalSpaces) {
            trimmed = Strings.replace(trimmed, ' ', "&nbsp;");
        }

        return trimmed;
    }

    /**
     * Same as trim except when empty returns true empty. trim() is really for table cells, but
     * formTrim is for text input value's. Baaaadly named.
     */
    public static String formTrim(final Object o) {
        final String trimmed = Strings.trim(o);
        return "".equals(trimmed) ? "" : encode(trimmed);
    }

    /**
     * Will find "http" and if found will shorten the link as its domain name.
     */
    public static String toAbbreviatedLink(final Object o) {
        String trimmed = Strings.trim(o);
        String link = encode(trimmed);

        if (trimmed.startsWith("http")) {
            int x = trimmed.indexOf("://");
            if (x >= 0) {
                int y = trimmed.indexOf('/', x + 3);
                if (y >= 0) {
                    trimmed = encode(trimmed.substring(x + 3, y));
                    // The href holds the whole original value, not the trimmed one.
                    link = "<a class='a' href='" + encode(String.valueOf(o)) + "'>" + trimmed + "</a>";
                } // else assume invalid
            } // else assume invalid
        } // else let it be

        return !"".equals(link) ? link : "&nbsp;";
    }

    /**
     * Escapes &, <, ' and ". '>' is left as is. s must not be null.
     */
    public static String encode(String s) {
        final StringBuilder buf = new StringBuilder(s.length() * 2);
        final int len = s.length();

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);

            switch (c) {
                case '&':
                    buf.append("&amp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '\'':
                    buf.append("&#39;");
                    break;
                case '"':
                    buf.append("&#34;");
                    break;
                default:
                    buf.append(c);
            }
        }

        return buf.toString();
    }

    public static String shortString(String s) {
        return shortString(s, 20);
    }

    /**
     * Returns a string that is no longer than maxLen unless the following word
     * slightly extends this by <= 3 chars.
     */
    public static String shortString(String s, final int maxLen) {
        // Null or blank input returns &nbsp;.
        s = s != null ? s.trim() : "";

        if ("".equals(s)) {
            return "&nbsp;";
        }

        final String orig = s;
        final int len = s != null ? s.length() : 0;

        if (s != null && len > maxLen) {
            // A string with no spaces is cut hard at exactly maxLen characters.
            if (s.indexOf(' ') < 0) {
                s = s.substring(0, maxLen);
            } else {
                // Otherwise the cut happens at the first space at or after maxLen, so the result
                // can be longer than maxLen. If there is no such space, the string stays whole.
                final int x = s.indexOf(' ', maxLen);

                if (x >= 0) {
                    // x and y are space positions
                    final int y = s.indexOf(' ', x + 1) >= 0 ? s.indexOf(' ', x + 1) : s.length();

                    if (y >= 0 && y - x <= 3) {
                        s = s.substring(0, y);
                    } else {
                        s = s.substring(0, x);
                    }
                }
            }
        }

        final boolean isCut = s.length() < len;
        s = encode(s);
        s = Strings.replace(s, ' ', "&nbsp;");
        
        if (s != null && isCut) {
            s = s + "&nbsp;...";
            // The tooltip holds the full trimmed text, encoded for use inside the attribute.
            s = "<span title='" + encode(orig) + "'>" + s + "</span>";
        }

        return s;
    }
}
