/*
 * Tests the paged directory reader over a JNDI context bound to the global catalog port of the
 * in-memory directory. A recording handler shows how results are handed over page by page and how
 * attribute values are passed on. The checks cover page sizes, searches above a uSNChanged value,
 * the reading of one entry with or without memberOf, and the reading of a single attribute.
 */
package ca.aldevan.ldap.win2000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.aldevan.ldap.Directory;
import ca.aldevan.ldap.ResultsHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReadTest {
    static LdapContext ctx;

    @BeforeClass
    public static void connect() throws Exception {
        // Starts the in-memory directory that the context below connects to.
        Directory.start();
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://localhost:3268");
        env.put(Context.SECURITY_PRINCIPAL, "account@domain.com");
        env.put(Context.SECURITY_CREDENTIALS, "password");
        // These attributes are returned as byte[], which the 16-byte objectGUID check depends on.
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid dnsRecord");
        ctx = new InitialLdapContext(env, null);
    }

    /** Keeps what it is handed, as DBResultsHandler would write it. */
    static class Pages implements ResultsHandler {
        /**
         * One size per page handed over, in arrival order.
         */
        final List<Integer> sizes = new ArrayList<>();
        final List<Object> values = new ArrayList<>();

        @Override
        public void handle(List<Map<String, Collection<Object>>> results, boolean multiValuedAttributesMayExist) {
            sizes.add(results.size());
            // Empties each page after recording its size.
            results.clear();
        }

        @Override
        public void handle(String dn, String attName, byte[] objectGUID, List<Object> values) {
            // Collects the values passed for each attribute read.
            this.values.addAll(values);
        }
    }

    @Test
    public void searchesPageByPage() throws Exception {
        Pages pages = new Pages();
        // A page size of 2 splits the 8 users into four pages of two, and with a handler the
        // search returns null.
        assertNull(new Read(ctx, 2, 1000, false).search("DC=domain,DC=com", "(objectCategory=user)", 0, pages));
        int total = pages.sizes.stream().mapToInt(Integer::intValue).sum();
        assertEquals(8, total);
        assertEquals(List.of(2, 2, 2, 2), pages.sizes);
    }

    @Test
    public void searchesAboveAUSNChanged() throws Exception {
        // An empty base with a null filter and 0 reads everything; 12020 keeps only entries
        // changed after it.
        List<Map<String, Collection<Object>>> all = new Read(ctx, 128, 1000, false).search("", null, 0, null);
        List<Map<String, Collection<Object>>> newer = new Read(ctx, 128, 1000, false).search("DC=domain,DC=com", null, 12020, null);
        assertTrue(all.size() > 20);
        assertEquals(2, newer.size());
        for (Map<String, Collection<Object>> m : newer) {
            // The uSNChanged key comes back in upper case here.
            assertTrue(Long.parseLong((String) m.get("USNCHANGED").iterator().next()) > 12020);
        }
    }

    @Test
    public void readsAnEntryAndOneAttribute() throws Exception {
        String dn = "CN=Wayne Gretzky,OU=People,DC=domain,DC=com";
        // The true flag returns memberOf for the entry, and the same read with false leaves it
        // out.
        Map<String, Collection<Object>> node = new Read(ctx, 1, 1000, true).node(dn);
        assertEquals(List.of("user"), node.get("finalObjectClass"));
        assertEquals(16, ((byte[]) node.get("objectGUID").iterator().next()).length);
        assertEquals(2, node.get("memberOf").size());
        assertNull(new Read(ctx, 1, 1000, false).node(dn).get("memberOf"));
        assertNull(node.get("userPassword"));

        Pages rh = new Pages();
        byte[] guid = new byte[16];
        // The values are returned and also handed to the handler, so both hold the same two
        // members.
        List<Object> members = new Read(ctx, 1, 1000, false).attribute("CN=Group,DC=domain,DC=com", guid, "member", rh);
        assertEquals(2, members.size());
        assertEquals(members, rh.values);
        // A user has no member values, so the result is an empty list.
        assertArrayEquals(new Object[0], new Read(ctx, 1, 1000, false).attribute(dn, guid, "member", null).toArray());
    }
}
