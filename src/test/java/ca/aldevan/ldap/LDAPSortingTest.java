/*
 * Sorts in-memory people and groups with LDAPSorting key strings and checks the order through one
 * attribute per node, along with the key string that sort returns after dropping repeats and
 * reading ",x" as "-x".
 */
package ca.aldevan.ldap;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LDAPSortingTest {

    private static LDAPPerson person(String given, String sn, String phone) {
        LDAPPerson p = new LDAPPerson();
        p.set("givenName", given);
        p.set("sn", sn);
        p.set("cn", given + " " + sn);
        p.setTelephoneNumber(phone);
        return p;
    }

    /**
     * Joins each node's value for key with spaces, so an order reads as "Amy Bob Cal".
     */
    private static String order(List<? extends LDAPNode> nodes, String key) {
        StringBuilder buf = new StringBuilder();
        for (LDAPNode n : nodes) {
            buf.append(n.getString(key)).append(' ');
        }
        return buf.toString().trim();
    }

    @Test
    public void sortsByKeysAndReturnsTheSortApplied() {
        List<LDAPPerson> people = new ArrayList<>(List.of(person("Bob", "Young", "1"), person("Amy", "Zed", "2"), person("Cal", "Xu", "3")));
        // Sorting by "f" orders the given names and returns the key string unchanged.
        assertEquals("f", LDAPSorting.sort(people, "f"));
        assertEquals("Amy Bob Cal", order(people, "givenName"));

        assertEquals("-l", LDAPSorting.sort(people, "-l"));
        assertEquals("Zed Young Xu", order(people, "sn"));

        // a key repeated back to back is descending; ",f" is shorthand for it
        assertEquals("-f", LDAPSorting.sort(people, ",f"));
        assertEquals("Cal Bob Amy", order(people, "givenName"));

        // the last key is the primary one, and a repeated key takes its later place
        assertEquals("l,f", LDAPSorting.sort(people, "f,l,f"));
        // With f as the primary key, the given names come out Amy Bob Cal whatever the surnames
        // are.
        assertEquals("Amy Bob Cal", order(people, "givenName"));
    }

    @Test
    public void defaultSortComesFromTheFirstNode() {
        List<LDAPPerson> people = new ArrayList<>(List.of(person("Bob", "Young", "1"), person("Amy", "Young", "2"), person("Cal", "Abe", "3")));
        new LDAPSorting().sort(people, (String[]) null, null);
        // "l,f": surname first, then stably by given name
        assertEquals("Amy Bob Cal", order(people, "givenName"));
    }

    @Test
    public void emptyValuesSortLastInBothDirections() {
        List<LDAPPerson> people = new ArrayList<>(List.of(person("Bob", "", "1"), person("Amy", "Zed", "2"), person("Cal", "Xu", "3")));
        // Ascending gives Xu, Zed, then the empty surname; descending gives Zed, Xu, and the empty
        // one stays last instead of moving to the front.
        LDAPSorting.sort(people, "l");
        assertEquals("Cal Amy Bob", order(people, "givenName"));
        LDAPSorting.sort(people, "-l");
        assertEquals("Amy Cal Bob", order(people, "givenName"));
    }

    @Test
    public void shorterPhoneNumbersSortFirst() {
        List<LDAPPerson> people = new ArrayList<>(List.of(person("A", "A", "613-555-0100"), person("B", "B", "4321"), person("C", "C", "213-555-0100")));
        // The four-digit 4321 comes first, then the two equal-length numbers in order, 213 before
        // 613.
        LDAPSorting.sort(people, "p");
        assertEquals("B C A", order(people, "givenName"));
    }

    @Test
    public void countsSortLargestFirstAndZeroLast() {
        List<LDAPGroup> groups = new ArrayList<>();
        for (long count : new long[] { 3, 0, 10 }) {
            LDAPGroup g = new LDAPGroup();
            g.set("cn", "g" + count);
            g.setMemberCountFlat(count);
            groups.add(g);
        }
        // With "gc" the counts come out 10, 3, 0 and with "-gc" 3, 10, 0, so a zero count stays
        // last either way.
        assertEquals("gc", LDAPSorting.sort(groups, "gc"));
        assertEquals("g10 g3 g0", order(groups, "cn"));
        LDAPSorting.sort(groups, "-gc");
        assertEquals("g3 g10 g0", order(groups, "cn"));
    }
}
