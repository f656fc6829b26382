/*
 * Checks LDAPUtil's name hints, phone hints and domain extraction on attribute maps shaped like
 * directory entries.
 */
package ca.aldevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class LDAPUtilTest {

    /**
     * Takes alternating attribute names and values; an odd count throws at keyValues[i + 1]. Each
     * value goes through LDAPUtil.toFirstVal, so it is in the collection form the helpers read.
     */
    private static Map<String, Collection<Object>> entry(String... keyValues) {
        Map<String, Collection<Object>> m = new TreeMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], LDAPUtil.toFirstVal(keyValues[i + 1]));
        }
        return m;
    }

    @Test
    public void nameHints() {
        // Lowercased, space-free combinations are built from the given name and the surname:
        // given-initial plus surname, given plus surname, surname-initial plus given, and surname
        // plus given. Then come the lowercased sAMAccountName and the initials of every word
        // (adlf). Each hint is followed by a space, so the result ends in one.
        assertEquals("adelafuente annadelafuente danna delafuenteanna fanna adlf ",
            LDAPUtil.toNameHints(entry("givenName", "Anna", "sn", "de la Fuente", "sAMAccountName", "FAnna", "mail", "ADelaFuente@corp.example")));
        // initials are added only when the short form differs
        assertEquals("mwest maewest wmae westmae ", LDAPUtil.toNameHints(entry("givenName", "Mae", "sn", "West")));
        // displayName stands in only when both names are missing, and one word is not enough
        assertNull(LDAPUtil.toNameHints(entry("displayName", "Cher", "mail", "cher@x")));
        assertNull(LDAPUtil.toNameHints(entry("givenName", "Ann")));
    }

    @Test
    public void phoneHints() {
        // Only the digits of each number are kept, telephoneNumber comes before mobile, and the
        // numbers are joined by one space. With neither attribute present, the result is null.
        assertEquals("6045550101 7785550102", LDAPUtil.toPhoneHints(entry("telephoneNumber", "(604) 555-0101", "mobile", "778 555 0102")));
        assertEquals("7785550102", LDAPUtil.toPhoneHints(entry("mobile", "778.555.0102")));
        assertNull(LDAPUtil.toPhoneHints(entry("mail", "x@y")));
    }

    @Test
    public void extractDomain() {
        // The dc components are joined with dots, after trimming and lowercasing. A DN without dc
        // parts, or a null DN, gives null.
        assertEquals("corp.example", LDAPUtil.extractDomain("cn=groupname,ou=Groups,dc=corp,dc=example"));
        assertEquals("corp.example", LDAPUtil.extractDomain(" DC=corp,DC=EXAMPLE "));
        assertNull(LDAPUtil.extractDomain("cn=x,ou=y"));
        assertNull(LDAPUtil.extractDomain(null));
    }
}
