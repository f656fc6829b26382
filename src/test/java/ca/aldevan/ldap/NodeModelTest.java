/*
 * Builds nodes directly or from attribute maps shaped like the directory reader's output and
 * checks, without any server, how each node type derives its fields: DN, GUID and cleaned values,
 * groups and members taken out of the attributes, display names, diffs, ids and links, new random
 * GUIDs, equality and order, serialization, and read-only nodes.
 */
package ca.aldevan.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.aldevan.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class NodeModelTest {

    /**
     * Sixteen bytes, the same length that setNewRandomGUID produces below.
     */
    static final byte[] GUID = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

    /**
     * Takes name and value pairs, where an Object[] value becomes several values of one attribute;
     * names match ignoring case, as in the maps Read builds. An odd count of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Collection<Object>> entry(Object... keyValues) {
        Map<String, Collection<Object>> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < keyValues.length; i += 2) {
            List<Object> values = new ArrayList<>();
            Object v = keyValues[i + 1];
            if (v instanceof Object[]) {
                values.addAll(List.of((Object[]) v));
            } else {
                values.add(v);
            }
            m.put((String) keyValues[i], values);
        }
        return m;
    }

    @Test
    public void personFromAnAttributeMap() {
        LDAPPerson p = new LDAPPerson(entry("dn", "CN=Ann Lee,DC=x", "objectGUID", GUID, "displayName", "Ann Lee",
            "title", "Boss", "description", " n/a ", "telephoneNumber", "555-000-0000", "mobile", "604-555-0101",
            "memberOf", new Object[] { "CN=G1,DC=x", "CN=G2,DC=x" }, "finalObjectClass", "user"));
        assertEquals("CN=Ann Lee,DC=x", p.getDN());
        assertEquals(new ByteArray(GUID), p.getGUID());
        assertEquals("Boss", p.getTitle());
        // N/A is no team, and a placeholder number is stored as ""
        assertNull(p.getTeam());
        assertEquals("", p.getTelephoneNumber());
        // memberOf becomes the groups, matched ignoring case, and is no plain attribute
        assertTrue(p.isMemberOf("cn=g2,dc=x"));
        assertEquals(2, p.getGroups().size());
        assertFalse(p.has("memberOf"));
        assertEquals("Ann Lee", p.getPhonelistName());
    }

    @Test
    public void groupFromAnAttributeMapKeepsMembersByDN() {
        // "CN=A,DC=x" and "cn=a,dc=x" differ only in case and count as one member, so three values
        // give two members.
        LDAPGroup g = new LDAPGroup(entry("dn", "CN=G,DC=x", "objectGUID", GUID, "cn", "G", "member", new Object[] { "CN=A,DC=x", "cn=a,dc=x", "CN=B,DC=x" }));
        assertEquals("G", g.getCN());
        assertEquals(2, g.getMemberDNs().size());
        assertFalse(g.has("member"));
        // The group's table name is g, which also begins its id below.
        assertEquals("g", g.getTable());
    }

    @Test
    public void containerAndPlainNodeFromAnAttributeMap() {
        LDAPNode n = new LDAPContainer(entry("dn", "OU=O,DC=x", "objectGUID", GUID, "name", "O", "finalObjectClass", "organizationalUnit"));
        assertEquals("O", n.getPhonelistName());
        assertEquals(n.getHexGUID(), n.getString("objectGUID"));
    }

    @Test
    public void phonelistNamePreferences() {
        // A computer uses name first, while a group uses cn first and falls back to name when cn
        // is empty; displayName is not chosen in any of these cases.
        LDAPNode n = new LDAPNode(entry("finalObjectClass", "computer", "name", "ws1", "cn", "WS1", "displayName", "Desk"));
        assertEquals("ws1", n.getPhonelistName());
        n.set("finalObjectClass", "group");
        assertEquals("WS1", n.getPhonelistName());
        n.set("cn", "");
        assertEquals("ws1", n.getPhonelistName());
    }

    @Test
    public void diffListsChangedFields() {
        LDAPPerson a = new LDAPPerson();
        a.setTitle("Clerk");
        a.setMobile("1");
        LDAPPerson b = a.newCopy();
        // A fresh copy differs in nothing, so diff returns an empty string.
        assertEquals("", a.diff(b));
        LDAPPerson c = new LDAPPerson();
        c.setTitle(" Boss ");
        c.setMobile("1");
        // telephone falls back to mobile on both sides, so only the title differs
        assertEquals("Title{-Clerk|+Boss} ", a.diff(c));
    }

    @Test
    public void idHrefAndLink() {
        LDAPGroup g = new LDAPGroup();
        g.setObjectGUID(GUID);
        g.set("cn", "R&D Team");
        // The id is the table name, a colon and the GUID in Base64; the href adds a relative
        // groups path and the query string, and the link escapes & and joins the words with
        // &nbsp;.
        String id = "g:" + new ByteArray(GUID).toBase64();
        assertEquals(id, g.getId());
        assertEquals("../groups/" + id + "?x=1", g.getHref("?x=1"));
        assertEquals("<a class='b' href='../groups/" + id + "'>R&amp;D&nbsp;Team</a>", g.toLinkInHTML());
        assertNull(new LDAPNode().getId());
    }

    @Test
    public void newRandomGUIDMarksANewNode() {
        // An anonymous node supplies its own table and concept name, as the subclasses do.
        LDAPNode h = new LDAPNode() {
            @Override
            public String getTable() {
                return "h";
            }

            @Override
            public String getConceptName() {
                return "Computer";
            }
        };
        // setNewRandomGUID marks the node new, stores 16 random bytes and fills a placeholder
        // value: dNSHostName here, cn for a person.
        h.setNewRandomGUID();
        assertTrue(h.isNew());
        assertEquals(16, h.getObjectGUID().length);
        assertEquals("new.computer", h.getString("dNSHostName"));
        LDAPPerson p = new LDAPPerson();
        p.setNewRandomGUID();
        assertEquals("New Person", p.getString("cn"));
        assertNotEquals(p.getGUID(), h.getGUID());
    }

    @Test
    public void equalityByGUIDAndOrderByDN() {
        LDAPNode a = new LDAPPerson();
        a.setObjectGUID(GUID);
        a.setDN("CN=b");
        LDAPNode b = new LDAPGroup();
        // A separate array with the same bytes, so equality does not rest on one array object;
        // equal GUIDs make nodes of different classes equal, and they compare as 0 despite
        // different DNs.
        b.setObjectGUID(GUID.clone());
        b.setDN("CN=z");
        assertEquals(a, b);
        assertEquals(0, a.compareTo(b));

        LDAPNode c = new LDAPNode();
        c.setDN("cn=A");
        // Without a GUID, order falls to the DN ignoring case, so "cn=A" sorts before "CN=b", and
        // any node sorts before null.
        assertTrue(c.compareTo(a) < 0);
        assertTrue(a.compareTo(null) < 0);
        // without GUIDs only identity counts
        assertNotEquals(new LDAPNode(), new LDAPNode());
    }

    @Test
    public void aSerializedNodeIsFoundInAHashSetOfTheOriginal() throws Exception {
        LDAPPerson p = new LDAPPerson(entry("dn", "CN=Ann Lee,DC=x", "objectGUID", GUID, "displayName", "Ann Lee"));
        // The copy is found only if equals and hashCode give the same results after serialization
        // as before it.
        HashSet<LDAPNode> set = new HashSet<>(List.of(p));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(p);
        }
        Object copy = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
        assertTrue(set.contains(copy));
    }

    @Test
    public void readOnlyNodesRefuseChanges() {
        LDAPNode n = new LDAPNode();
        n.setReadOnly();
        try {
            // set throws UnsupportedOperationException and leaves the attribute unset.
            n.set("cn", "x");
            throw new AssertionError("changed a read-only node");
        } catch (UnsupportedOperationException expected) {
            assertFalse(n.has("cn"));
        }
    }
}
