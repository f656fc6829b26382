/*
 * Tests the directory writer against the in-memory server, bound as the administrator on port 389.
 * New persons, contacts, the fixed OU and group, and single-attribute edits are checked by reading
 * entries straight from the server. Each test removes what it added, so the tests stay independent
 * of their order.
 */
package ca.aldevan.ldap.win2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.aldevan.ldap.Directory;
import ca.aldevan.ldap.LDAP;
import ca.aldevan.ldap.LDAPNode;
import ca.aldevan.ldap.LDAPPerson;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.junit.BeforeClass;
import org.junit.Test;

public class WriteTest {
    static InMemoryDirectoryServer server;
    static LdapContext ctx;

    @BeforeClass
    public static void connect() throws Exception {
        // The server is kept so entries can be read without going through the code under test.
        server = Directory.start();
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://localhost:389");
        env.put(Context.SECURITY_PRINCIPAL, "Administrator@corp.example");
        env.put(Context.SECURITY_CREDENTIALS, "password");
        ctx = new InitialLdapContext(env, null);
    }

    @Test
    public void addsPersonsWithTheCnRule() throws Exception {
        Add add = new Add(ctx);
        LDAPPerson p = new LDAPPerson();
        p.setParentDN("OU=BBB,DC=corp,DC=example");
        p.set("sn", "Lee");
        p.set("sAMAccountName", "lee");
        p.setMail("lee@corp.example");
        // With no givenName, the cn and displayName come from sn alone, and givenName stays unset.
        add.addPerson(p, false);
        assertEquals("CN=Lee,OU=BBB,DC=corp,DC=example", p.getDN());
        Entry user = server.getEntry(p.getDN());
        assertEquals("lee", user.getAttributeValue("sAMAccountName"));
        assertEquals("Lee", user.getAttributeValue("displayName"));
        assertNull(user.getAttributeValue("givenName"));

        LDAPPerson c = new LDAPPerson();
        c.setParentDN("OU=BBB,DC=corp,DC=example");
        c.set("givenName", "Ann");
        c.set("sn", "Lee");
        c.set("sAMAccountName", "alee");
        c.setTeam("Sales");
        // The true flag makes a contact: no sAMAccountName is stored, and the team is stored as
        // description.
        add.addPerson(c, true);
        assertEquals("CN=Ann Lee,OU=BBB,DC=corp,DC=example", c.getDN());
        Entry contact = server.getEntry(c.getDN());
        assertTrue(contact.hasObjectClass("contact"));
        assertNull(contact.getAttributeValue("sAMAccountName"));
        assertEquals("Sales", contact.getAttributeValue("description"));

        LDAPPerson jr = new LDAPPerson();
        jr.setParentDN("OU=BBB,DC=corp,DC=example");
        jr.set("sn", "Lee, Jr.");
        jr.set("sAMAccountName", "leejr");
        add.addPerson(jr, false);
        // The comma in sn is escaped in the DN as a backslash and a comma, while cn stores the
        // plain text.
        assertEquals("Lee, Jr.", server.getEntry("CN=Lee\\, Jr.,OU=BBB,DC=corp,DC=example").getAttributeValue("cn"));

        // Removes the three entries so later tests see the tree unchanged.
        add.delete(p.getDN());
        add.delete(c.getDN());
        add.delete(jr.getDN());
        assertNull(server.getEntry(p.getDN()));
    }

    @Test
    public void addsTheFixedOUAndGroup() throws Exception {
        Add add = new Add(ctx);
        add.addOU();
        // The group is created inside the OU, so addOU has to come first.
        add.addGroup();
        Entry group = server.getEntry("CN=Little Group,OU=Sample OU,DC=sample,DC=example");
        assertEquals("2", group.getAttributeValue("groupType"));
        // The group is deleted before the OU, because the directory refuses to delete an entry
        // that still has children.
        add.delete("CN=Little Group,OU=Sample OU,DC=sample,DC=example");
        add.delete("OU=Sample OU,DC=sample,DC=example");
    }

    @Test
    public void editReplacesWhatTheNodeHasAndAddsWhatItLacks() throws Exception {
        String dn = "OU=YYY,OU=BBB,DC=corp,DC=example";
        LDAPNode node = new LDAPNode();
        node.setDN(dn);
        node.set("name", "YYY");
        Add add = new Add(ctx);
        // The node already holds name, so its value is replaced and one value remains.
        add.editAttribute(node, "name", "Why");
        assertEquals(List.of("Why"), List.of(server.getEntry(dn).getAttributeValues("name")));
        // the node does not know the attribute, so the value is added beside the one stored
        add.editAttribute(node, "description", "first");
        add.editAttribute(node, "description", "second");
        assertEquals(2, server.getEntry(dn).getAttributeValues("description").length);
        // Restores the original name for the other tests.
        add.editAttribute(node, "name", "YYY");
        server.modify("dn: " + dn, "changetype: modify", "delete: description");
    }

    @Test
    public void editsOneAttributeThroughTheFacadeBeforeAnyRead() throws Exception {
        LDAP ldap = new LDAP();
        ldap.bind("Administrator@corp.example", "password", "ldap://localhost:389", null, LDAP.WINDOWS_LDAP);
        LDAPNode node = new LDAPNode();
        node.setDN("OU=BBB,DC=corp,DC=example");
        // editSingleAttribute works straight after bind, before any read.
        ldap.getLDAPSession().editSingleAttribute(node, "description", "Edited");
        assertEquals("Edited", server.getEntry("OU=BBB,DC=corp,DC=example").getAttributeValue("description"));
        server.modify("dn: OU=BBB,DC=corp,DC=example", "changetype: modify", "delete: description");
        assertFalse(server.getEntry("OU=BBB,DC=corp,DC=example").hasAttribute("description"));
    }
}
