/*
 * Tests the LDAP facade against the in-memory directory; most tests share one bind made before the
 * class runs. They check the typed results of the find methods, refusal of searches for
 * everything, lookup by DN and GUID, login, root DN and domain, a global-catalog-only bind,
 * cleaned fields, and when members and groups are filled in.
 */
package ca.aldevan.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.naming.AuthenticationException;

import org.junit.BeforeClass;
import org.junit.Test;

public class LDAPFacadeTest {
    /**
     * Set once before any test runs and shared by every test that uses it.
     */
    static LDAP ldap;

    @BeforeClass
    public static void bind() throws Exception {
        ldap = Directory.bind("account@domain.com");
    }

    /**
     * A TreeSet of DNs, so assertions compare sorted text and do not depend on the order in which
     * results come back.
     */
    private static TreeSet<String> dns(List<? extends LDAPNode> nodes) {
        TreeSet<String> set = new TreeSet<>();
        for (LDAPNode n : nodes) {
            set.add(n.getDN());
        }
        return set;
    }

    @Test
    public void commandLinePrintsEachTypeItOffers() throws Exception {
        // Each key is the type argument given to LDAP.main and each value a DN that must appear in
        // that run's output; types missing from query are searched with "*".
        Map<String, String> expected = Map.of(
            "user", "CN=Wayne Gretzky,OU=People,DC=domain,DC=com",
            "group", "CN=Wayne Gretzky,OU=People,DC=domain,DC=com",
            "computer", "CN=WS001,CN=Computers,DC=domain,DC=com",
            "printQueue", "CN=PRN-01,CN=Computers,DC=domain,DC=com",
            "container", "OU=People,DC=domain,DC=com",
            "physicalLocation", "CN=Toronto,DC=domain,DC=com",
            "software", "CN=Office Suite,CN=Computers,DC=domain,DC=com",
            "everything", "CN=Smith (HR),OU=People,DC=domain,DC=com",
            "organizationalUnit", "OU=Groups,DC=domain,DC=com");
        Map<String, String> query = Map.of("user", "wgretzky", "group", "Group", "everything", "Smith (HR)");
        PrintStream out = System.out;
        for (Map.Entry<String, String> e : expected.entrySet()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            try {
                // Arguments are url, login, password, query and type; System.out is restored in
                // finally after each run.
                LDAP.main(new String[] { "ldap://localhost", "account@domain.com", "password", query.getOrDefault(e.getKey(), "*"), e.getKey() });
            } finally {
                System.setOut(out);
            }
            String printed = buf.toString("UTF-8");
            assertTrue(printed, printed.startsWith("RootDN=[DC=domain,DC=com]  Domain=[domain.com]"));
            assertTrue(e.getKey() + ": " + printed, printed.contains(e.getValue()));
            if ("group".equals(e.getKey())) {
                // For a group the member list is printed under a dashed heading, which is why the
                // group run also prints a person's DN.
                assertTrue(printed, printed.contains("----------member----------\nCN=Managers,OU=Groups,DC=domain,DC=com\nCN=Wayne Gretzky"));
            }
        }
    }

    @Test
    public void findsByNameAndCategory() throws Exception {
        // Surrounding spaces and a domain suffix on the query still give exactly one user.
        List<LDAPPerson> users = ldap.findUsers(" wgretzky@domain.com ");
        assertEquals(1, users.size());
        assertSame(LDAPPerson.class, users.get(0).getClass());
        assertEquals("Captain", users.get(0).getTitle());

        List<LDAPGroup> groups = ldap.findGroups("Manage*");
        // The trailing wildcard matches both groups whose names start with Manage.
        assertEquals("[CN=Management,OU=Groups,DC=domain,DC=com, CN=Managers,OU=Groups,DC=domain,DC=com]", dns(groups).toString());
        assertSame(LDAPGroup.class, groups.get(0).getClass());

        assertSame(LDAPContainer.class, ldap.findContainers("People").get(0).getClass());
        // Computers come back as plain LDAPNode, while users, groups and containers get their own
        // classes.
        assertSame(LDAPNode.class, ldap.findComputers("ws*").get(0).getClass());
        // Null and empty queries are accepted here and return the single printer and location,
        // unlike the user searches refused below.
        assertEquals("[CN=PRN-01,CN=Computers,DC=domain,DC=com]", dns(ldap.findPrinters(null)).toString());
        assertEquals("[CN=Toronto,DC=domain,DC=com]", dns(ldap.findLocations("")).toString());
        assertEquals("[CN=Office Suite,CN=Computers,DC=domain,DC=com]", dns(ldap.findSoftware("Office*")).toString());
        assertEquals("[CN=Group,DC=domain,DC=com]", dns(ldap.findObjects("group", "Group")).toString());

        // filter specials are escaped, wildcards are kept
        assertEquals("[CN=Smith (HR),OU=People,DC=domain,DC=com]", dns(ldap.findAnything("Smith (HR)")).toString());
        // The query's plain comma matches a DN whose comma is escaped with a backslash, while the
        // trailing * stays a wildcard.
        assertEquals("[CN=O'Neil\\, Shaun,OU=People,DC=domain,DC=com]", dns(ldap.findUsers("O'Neil, S*")).toString());
        // The backslash and parentheses in the query are escaped, so they match nothing instead of
        // changing the filter.
        assertTrue(ldap.findUsers("no\\such)(name").isEmpty());

        assertTrue(dns(ldap.allUsers()).contains("CN=Pat Contractor,OU=People,DC=domain,DC=com"));
        assertTrue(dns(ldap.allGroups()).contains("CN=Workstations,OU=Groups,DC=domain,DC=com"));
        assertTrue(dns(ldap.allContainers()).contains("CN=Computers,DC=domain,DC=com"));
    }

    @Test
    public void searchesForEverythingAreRefused() throws Exception {
        // A bare wildcard, a blank query and a domain suffix with no name would each match every
        // user, so each one throws IllegalArgumentException.
        for (String q : new String[] { "*", " ", "@domain.com" }) {
            try {
                ldap.findUsers(q);
                fail(q);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            ldap.findAnything(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void lookupAndFindByGUID() throws Exception {
        LDAPNode g = ldap.lookup("CN=Group,DC=domain,DC=com");
        assertEquals("group", g.getString("finalObjectClass"));
        assertEquals("Everyone who counts", g.getString("description"));
        LDAPNode byGuid = ldap.findObjectByGUID(g.getObjectGUID());
        // Nodes are equal by GUID, so the lookup by DN and the search by GUID give equal objects.
        assertEquals(g, byGuid);
        assertEquals("CN=Group,DC=domain,DC=com", byGuid.getDN());
        assertNull(ldap.findObjectByGUID(new byte[16]));
    }

    @Test
    public void login() throws Exception {
        // A bare account name without a domain is accepted.
        assertEquals("CN=Dr Evil,OU=People,DC=domain,DC=com", ldap.login("dr_evil", "password").getDN());
        // two users match "jsmith"; the one whose userPrincipalName is the login name wins
        assertEquals("CN=John Smith,OU=People,DC=domain,DC=com", ldap.login("jsmith@domain.com", "password").getDN());
        // the account binds, but no user is found under its principal name's account part
        assertNull(ldap.login("svc-backup@domain.com", "password"));
        // A missing login name gives null rather than an exception, while a wrong password below
        // throws.
        assertNull(ldap.login(null, "password"));
        try {
            ldap.login("wgretzky", "wrong");
            fail("a wrong password was taken");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void rootDNAndDomain() throws Exception {
        assertEquals("DC=domain,DC=com", ldap.getRootDN());
        // getDomain reports through ok[0]: true for the bound connection, false below, where
        // nothing listens on port 1 and the domain still comes out as the login's part after @.
        boolean[] ok = new boolean[1];
        assertEquals("domain.com", Directory.bind("account@domain.com").getDomain(ok));
        assertTrue(ok[0]);

        LDAP unreachable = new LDAP();
        unreachable.bind("someone@guess.example", "password", "ldap://localhost:1", null, LDAP.WINDOWS_LDAP);
        assertEquals("guess.example", unreachable.getDomain(ok));
        assertFalse(ok[0]);
    }

    @Test
    public void aGlobalCatalogAloneFindsUsers() throws Exception {
        LDAP gc = new LDAP();
        // With no LDAP url, searches go through the global-catalog url alone.
        gc.bind("account@domain.com", "password", null, "ldap://localhost:3268", LDAP.WINDOWS_LDAP);
        assertEquals("CN=Wayne Gretzky,OU=People,DC=domain,DC=com", gc.findUsers("wgretzky").get(0).getDN());
    }

    @Test
    public void phoneNumbersAndMailAreCleaned() throws Exception {
        LDAPPerson p = ldap.findUsers("wgretzky").get(0);
        assertEquals("416-555-0199", p.getTelephoneNumber());
        assertEquals("416-555-0142", p.getMobile());
        assertEquals("wgretzky@domain.com", p.getMail());
        // The person also carries a domain attribute that matches the suffix of its mail.
        assertEquals("domain.com", p.getString("domain"));
    }

    @Test
    public void aSingleResultGetsItsMembersAndGroups() throws Exception {
        // A search with exactly one result fills that person's groups.
        LDAPPerson one = ldap.findUsers("Dr Evil").get(0);
        assertTrue(one.isMemberOf("CN=Managers,OU=Groups,DC=domain,DC=com"));
        // several results are not looked up one by one
        List<LDAPPerson> several = ldap.findUsers("*Smith*");
        assertTrue(several.size() > 1);
        for (LDAPPerson p : several) {
            assertTrue(p.getGroups().isEmpty());
        }
        LDAPGroup group = ldap.findGroups("Management").get(0);
        assertEquals(2, group.getMemberDNs().size());
    }
}
