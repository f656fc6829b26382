package ca.aldevan.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Miscelaneous LDAP utilities.
 */
public class LDAPUtil
{


    // ------------------------------------------------------------------------
    //  Public String functions
    // ------------------------------------------------------------------------


    /**
     * cn=groupname,ou=Groups,dc=corp,dc=example --> corp.example <br>
     * cn=groupname,dc=corp,dc=example ---> corp.example <br>
     * dc=corp,dc=EXAMPLE -->> corp.example <br>
     * returns null illegitmate input.
     */
    public static String extractDomain(String dn)
    {

        if (dn != null) {

            // Lowercased first so "DC=" also matches. Example: "cn=g,ou=Groups,dc=corp,dc=example"
            // gives "corp.example". Returns null when no dc component follows a comma.
            dn = dn.toLowerCase(Locale.ENGLISH).trim();
            if (!dn.startsWith("dc=")) {
                int x = dn.indexOf(",dc=");
                if (x < 0) {
                    return null;
                }
                dn = dn.substring(x + 1);
            }

            // at this point we know we have one or more distinguished domains.
            dn = dn.replace(",dc=", ".");
            dn = dn.replace("dc=", "");

            return dn.trim();

        } else {
            return null;
        }
    }


    /**
     * Special handling for phone information.
     * Returns the digits of the telephone number and of the mobile number,
     * space delimited, or null if there are neither.
     */
    public static String toPhoneHints(Map<String, Collection<Object>> m)
    {
        StringBuilder hintBuf = new StringBuilder(128);

        // Only the first value of each attribute is used. The telephone digits always come before
        // the mobile digits.
        String phone = LDAPUtil.firstVal("telephoneNumber", m);
        String mobile = LDAPUtil.firstVal("mobile", m);

        if (phone != null) {
            hintBuf.append(Numbers.extractDigits(phone));
        }

        if (mobile != null) {
            if (hintBuf.length() > 0) {
                hintBuf.append(' ');
            }
            hintBuf.append(Numbers.extractDigits(mobile));
        }

        return hintBuf.length() > 0 ? hintBuf.toString() : null;
    }


    /**
     * Returns a space delimted String for search hinting, with the names tweaked / transformed, etc.
     * The output provides "hints" based on given, family name:
     * flast, firstlast, lfirst, lastfirst, samaccountname, email (local part), initials.
     */
    public static String toNameHints(Map<String, Collection<Object>> m) {

        StringBuilder hintBuf = new StringBuilder(128);

        String givenName = LDAPUtil.firstVal("givenName", m);
        String sn = LDAPUtil.firstVal("sn", m);

        // displayName is consulted only when both givenName and sn are absent.
        if (givenName == null && sn == null) {
            givenName = LDAPUtil.firstVal("displayName", m);
        }

        givenName = givenName != null ? givenName.trim() : "";
        sn = sn != null ? sn.trim() : "";

        String sAMAccountName = LDAPUtil.firstVal("sAMAccountName", m);
        if (sAMAccountName != null) {
            sAMAccountName = sAMAccountName.trim().toLowerCase(Locale.ENGLISH);
        }

        String mail = LDAPUtil.firstVal("mail", m);
        if (mail != null) {
            int x = mail.indexOf('@');
            if (x >= 0) {
                mail = mail.substring(0, x);
            }
            mail = mail.trim().toLowerCase(Locale.ENGLISH);
        }

        // Name hints, sAMAccountName and mail are all emitted only when both given name and
        // surname are non-empty. Otherwise the result is null.
        if (!"".equals(givenName) && !"".equals(sn)) {

            String[] initials = Strings.extractInitials(givenName, sn);

            // remove spaces from names made of several words
            givenName = Strings.replace(givenName, ' ', "");
            sn = Strings.replace(sn, ' ', "");

            // For "Anna" / "de la Fuente" (spaces removed) these become adelafuente,
            // annadelafuente, danna, delafuenteanna after lowercasing.
            String fLast = givenName.charAt(0) + sn;
            String firstLast = givenName + sn;
            String lFirst = sn.charAt(0) + givenName;
            String lastFirst = sn + givenName;

            // The case-insensitive set drops repeats. In the sample in main, the mail local part
            // "adelafuente" equals fLast and is emitted once. The output keeps a trailing space.
            TreeSet<String> appended = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            
            String[] hints = new String[]{
                fLast,
                firstLast,
                lFirst,
                lastFirst,
                sAMAccountName,
                mail
            };

            // check to see if some fields are the same and to
            // create nice, lowercased, distinctly-hinted list.
            for (String hint : hints) {
                if (hint != null) {
                    
                    hint = hint.trim().toLowerCase(Locale.ENGLISH);
                    if (!appended.contains(hint)) {
                        appended.add(hint);
                        hintBuf.append(hint).append(' ');
                    }
                }
            }


            // initials[0] is added only when both entries are present.
            if (initials[0] != null && initials[1] != null) {
                hintBuf.append(initials[0].toLowerCase(Locale.ENGLISH));
                hintBuf.append(' ');
            }

        }

        return hintBuf.length() > 0 ? hintBuf.toString() : null;
    }




    // ------------------------------------------------------------------------
    //  Tools
    // ------------------------------------------------------------------------
    

    public static TreeSet<Object> asTreeSet(Object o) {
        // TreeSet needs a Comparable element; a non-comparable o fails on add.
        TreeSet<Object> t = new TreeSet<Object>();
        t.add(o);
        return t;
    }

    
    public static String firstVal(String k, Map<String, Collection<Object>> m)
    {
        // Takes the first element in the collection's iteration order. Returns null for a missing
        // key, an empty collection, or a null first element, without looking further.
        Collection<Object> c = m.get(k);
        if (c != null && !c.isEmpty()) {

            Object o = c.iterator().next();
            if (o != null) {
                return o.toString();
            }
        }

        return null;
    }


    public static Collection<Object> toFirstVal(String v) {
        return Collections.singletonList((Object)v);
    }

    public static void main(String[] args)
    {
        Map<String, Collection<Object>> m = new TreeMap<String, Collection<Object>>();
        m.put("sn", toFirstVal("de la Fuente"));
        m.put("givenName", toFirstVal("Anna"));
        m.put("sAMAccountName", toFirstVal("fanna"));
        m.put("mail", toFirstVal("adelafuente@corp.example"));

        System.out.println(toNameHints(m));
    }


}
