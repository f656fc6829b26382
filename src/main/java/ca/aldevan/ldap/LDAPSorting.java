/*
 * Orders a list of LDAP nodes by a comma-separated spec of short keys and reports the keys it
 * applied. The string entry points split the spec, and the list method cleans it into an ordered,
 * de-duplicated key set with descending flags. It then applies each key with a stable sort, so the
 * last key becomes the primary order. getComparator maps a key to node attributes or counts, and
 * compare supplies the shared rules: case-insensitive text, blanks and zeros treated as missing,
 * and missing values last.
 */
package ca.aldevan.ldap;

import ca.aldevan.util.All;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class LDAPSorting {


    public static <T extends LDAPNode> String sort(final Object objs, final String desiredSort)
    {
        return new LDAPSorting().sort(objs, desiredSort, null);
    }



    @SuppressWarnings("unchecked")
    public final <T extends LDAPNode> String sort(final Object objs, String desiredSort, final String defaultSort)
    {
        // A leading comma before f, cn or hn becomes that key twice. The list method reads that as
        // a repeat and so sorts that key descending.
        if (",f".equals(desiredSort)) {
            desiredSort = "f,f";
        } else if (",cn".equals(desiredSort)) {
            desiredSort = "cn,cn";
        } else if (",hn".equals(desiredSort)) {
            desiredSort = "hn,hn";
        }

        final List<T> nodes = (List<T>)objs;

        final String[] sortArray = desiredSort != null
                                   ? desiredSort.trim().split(",")
                                   : null;

        // When sorting happens, the list method rewrites sortArray in place with the cleaned keys,
        // plus a null terminator if keys were dropped. The loop below joins them back into a
        // string such as "l,-f".
        sort(nodes, sortArray, defaultSort);

        final StringBuilder buf = new StringBuilder();
        if (sortArray != null) {
            for (final String s: sortArray) {
                if (s == null) {
                    break;
                }
                if (buf.length() > 0) {
                    buf.append(',');
                }
                buf.append(s);
            }
        }

        return buf.toString();
    }


    /**
     * Cleans the keys, then sorts nodes in place. Tokens are trimmed and blanks are skipped. A
     * token starting with '-', or equal to the token just before it, is descending. A repeated key
     * moves to the end. Example: l,f,f gives the key order l then f, with f descending, and is
     * written back as l, -f, null.
     */
    public final <T extends LDAPNode> void sort(final List<T> nodes, String[] desiredSort, final String defaultSort)
    {
        if (nodes == null || nodes.size() <= 1) {
            return;
        }
        
        // With no keys, the fallback is defaultSort, then the first node's own default spec, then
        // cn. The fallback is a new array, so the caller's array is not rewritten in this case.
        if (All.areNull(desiredSort)) {
            if (defaultSort == null) {
                String s = nodes.get(0).defaultSort();
                s = s != null ? s.trim() : "";

                if (!"".equals(s)) {
                    desiredSort = s.split(",");
                } else {
                    desiredSort = new String[] {"cn"};
                }
            } else {
                desiredSort = new String[] {defaultSort};
            }
        }

        final LinkedHashSet<String> set = new LinkedHashSet<String>();
        final HashSet<String> negatives = new HashSet<String>();
        String prev = null;
        for (String s: desiredSort) {

            s = s != null ? s.trim() : "";

            if ("".equals(s)) {
                continue;
            }

            boolean isNeg = s.charAt(0) == '-' || s.equals(prev);

            final String tok = s.charAt(0) == '-' ? s.substring(1) : s;

            // Removing before adding moves a repeated key to the end of the insertion-ordered set
            // and clears its earlier descending flag, so only its latest occurrence counts.
            negatives.remove(tok);
            set.remove(tok);

            set.add(tok);
            if (isNeg) {
                negatives.add(tok);
            }

            prev = s;
        }


        // Each pass re-sorts the whole array. Arrays.sort on objects is stable, so earlier keys
        // survive only as tie-breakers and the last key in the set sets the primary order.
        int pos = 0;
        final Object[] nodesArray = nodes.toArray();
        for (final String sort: set)
        {
            final boolean isNeg = negatives.contains(sort);


            desiredSort[pos] = sort;

            if (isNeg) {
                desiredSort[pos] = "-" + sort;
            }
            pos++;


            final Comparator c = getComparator(sort, isNeg);
            if (c != null) {
                Arrays.sort(nodesArray, c);
            }
        }

        // A null marks the end of the cleaned keys, and the string entry point stops reading
        // there.
        if (pos < desiredSort.length) {
            desiredSort[pos] = null;
        }

        nodes.clear();
        for (final Object o: nodesArray)
        {
            nodes.add((T)o);
        }
    }


    /**
     * Builds the comparator for one key. A key not matched below leaves every value null, so
     * compare returns 0 and the stable sort keeps the previous order.
     */
    public <T extends LDAPNode> Comparator getComparator(final String sort, final boolean isReversed)
    {
        final Comparator c = new Comparator<T>()
        {
            public int compare(T n1, T n2) {
                boolean reverseSortByDefault = false;

                Comparable c1 = null;
                Comparable c2 = null;

                String s1 = null;
                String s2 = null;

                if ("f".equals(sort)) {
                    s1 = n1 != null ? n1.getString("givenName") : null;
                    s2 = n2 != null ? n2.getString("givenName") : null;
                } else if ("l".equals(sort)) {
                    s1 = n1 != null ? n1.getString("sn") : null;
                    s2 = n2 != null ? n2.getString("sn") : null;
                } else if ("p".equals(sort)) {
                    s1 = n1 != null ? n1.getTelephoneNumber() : null;
                    s2 = n2 != null ? n2.getTelephoneNumber() : null;
                } else if ("e".equals(sort)) {
                    s1 = n1 != null ? n1.getMail() : null;
                    s2 = n2 != null ? n2.getMail() : null;
                } else if ("t".equals(sort)) {
                    s1 = n1 != null ? n1.getString("title") : null;
                    s2 = n2 != null ? n2.getString("title") : null;
                } else if ("g".equals(sort)) {
                    s1 = n1 != null ? n1.getString("description") : null;
                    s2 = n2 != null ? n2.getString("description") : null;
                } else if ("m".equals(sort)) {
                    s1 = n1 != null ? n1.getString("mobile") : null;
                    s2 = n2 != null ? n2.getString("mobile") : null;
                } else if ("cn".equals(sort)) {
                    s1 = n1 != null ? n1.getString("cn") : null;
                    s2 = n2 != null ? n2.getString("cn") : null;
                } else if ("c".equals(sort)) {
                    s1 = n1 != null ? n1.getString("comment") : null;
                    s2 = n2 != null ? n2.getString("comment") : null;
                } else if ("d".equals(sort)) {
                    s1 = n1 != null ? n1.getString("description") : null;
                    s2 = n2 != null ? n2.getString("description") : null;
                } else if ("mb".equals(sort)) {
                    s1 = n1 != null ? n1.getString("managedBy") : null;
                    s2 = n2 != null ? n2.getString("managedBy") : null;
                } else if ("gc".equals(sort)) {
                    // gc casts both nodes to LDAPGroup, so it fits only lists of groups. Both
                    // count keys set reverseSortByDefault, so larger counts come first unless the
                    // key is also marked descending.
                    c1 = ((LDAPGroup)n1).getMemberCountFlat();
                    c2 = ((LDAPGroup)n2).getMemberCountFlat();

                    reverseSortByDefault = true;
                } else if ("mc".equals(sort)) {
                    c1 = n1.getMemberOfCountFlat();
                    c2 = n2.getMemberOfCountFlat();

                    reverseSortByDefault = true;
                }

                //system-specific goofiness to force voice-ext and mobile to sort in the correct order
                if (("p".equals(sort) || "m".equals(sort)) && s1 != null && s2 != null && s1.length() != s2.length()) {
                    // When phone or mobile values differ in length and either is under 10
                    // characters, length decides. For example, "1234" against "5551234567"
                    // compares 4 with 10, so the shorter value sorts first. Equal lengths, or
                    // lengths that are both 10 or more, fall through to text comparison.
                    if ((s1.length() < 10 || s2.length() < 10)) {
                        c1 = s1.length();
                        c2 = s2.length();
                    }
                }


                return LDAPSorting.compare(s1, c1, s2, c2, reverseSortByDefault, isReversed);
            }
        };


        return c;
    }


    /**
     * With no comparable given, strings are lower-cased in English, trimmed and compared, and
     * empty text counts as missing. Integral and other numeric zeros also count as missing.
     */
    public static int compare(String s1, Comparable c1, String s2, Comparable c2, final boolean reverseSortByDefault, final boolean isReversed)
    {
        int c = 0;

        if (c1 == null && c2 == null && (s1 != null || s2 != null)) {
            s1 = s1 != null ? s1.toLowerCase(Locale.ENGLISH).trim() : null;
            s2 = s2 != null ? s2.toLowerCase(Locale.ENGLISH).trim() : null;

            if ("".equals(s1)) {
                s1 = null;
            }

            if ("".equals(s2)) {
                s2 = null;
            }

            c1 = s1;
            c2 = s2;
        }


        if (c1 instanceof Long || c1 instanceof Integer || c1 instanceof Short || c1 instanceof Byte) {
            final Number num1 = (Number)c1;
            final Number num2 = (Number)c2;
            
            if (num1.longValue() == 0) {
                c1 = null;
            }
            if (num2 == null || num2.longValue() == 0) {
                c2 = null;
            }
        } else if (c1 instanceof Number) {
            final Number num1 = (Number)c1;
            final Number num2 = (Number)c2;
            
            if (num1.doubleValue() == 0) {
                c1 = null;
            }
            if (num2 == null || num2.doubleValue() == 0) {
                c2 = null;
            }
        }
        
        
        // Missing values return before any reversal, so they sort last in both directions: c1 null
        // against a value gives 1. Equal but distinct values pass the identity test and reach
        // compareTo, which gives 0.
        if (c1 == c2) {
            return 0;
        } else if (c1 == null || c2 == null) {
            return c1 != null ? -1 : 1;
        } else {
            c = c1.compareTo(c2);
        }

        // For counts 5 and 3, compareTo gives 1 and reverseSortByDefault turns it into -1, so 5
        // comes first; isReversed would flip it back.
        if (reverseSortByDefault) {
            c = reverse(c);
        }

        return  isReversed
                ? reverse(c)
                : c;
    }

    private static int reverse(int c)
    {
        if (c > 0) {
            c = -1;
        } else if (c < 0) {
            c = 1;
        } else {
            c = 0;
        }
        return c;
    }

}
