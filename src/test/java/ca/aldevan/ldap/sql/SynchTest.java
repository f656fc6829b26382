/*
 * Tests that drive directory-to-SQL synchronization against two in-memory directories and the
 * local database. One test runs a full synch and checks table contents, counts and re-reads
 * through the row-based constructors. It then proves that only entries whose uSNChanged rose are
 * downloaded again. Other tests call the row handler, the flattening of nested groups and the copy
 * from temporary tables directly, on rows inserted by hand.
 */
package ca.aldevan.ldap.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.aldevan.ldap.LDAP;
import ca.aldevan.ldap.LDAPGroup;
import ca.aldevan.ldap.LDAPPerson;
import ca.aldevan.util.ByteArray;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ActiveDirectory;

public class SynchTest {
    /**
     * Started once for the class and shut down after all tests; every test synchs from both
     * directories.
     */
    static InMemoryDirectoryServer primary;
    static InMemoryDirectoryServer secondary;

    @BeforeClass
    public static void startDirectories() throws Exception {
        // Each directory gets its LDIF, its base DN and four ports; the first two ports are the
        // ones bind() connects to.
        primary = ActiveDirectory.start(List.of("stubs/domain.com.ldif"), List.of("DC=domain,DC=com"), 11389, 11268, 11636, 11269);
        secondary = ActiveDirectory.start(List.of("stubs/other.com.ldif"), List.of("DC=other,DC=com"), 12389, 12268, 12636, 12269);
    }

    @AfterClass
    public static void stopDirectories() {
        primary.shutDown(true);
        secondary.shutDown(true);
    }

    private static LDAP bind(int port, String user) {
        LDAP ldap = new LDAP();
        // The second URL is the port less 121: 11389 gives 11268 and 12389 gives 12268, matching
        // the second port passed to ActiveDirectory.start.
        ldap.bind(user, "password", "ldap://localhost:" + port, "ldap://localhost:" + (port - 121), LDAP.WINDOWS_LDAP);
        return ldap;
    }

    /**
     * The primary is bound with the account user and the secondary with the reader; the merge
     * handler records each call as the table name followed by the pair count, for example "u1".
     */
    private static void synch(DataSource ds, List<String> merges) throws Exception {
        DB.synchWithLDAP(bind(11389, "account@domain.com"), List.of(bind(12389, "reader@other.com")), ds, ds,
            (table, pairs, conn) -> merges.add(table + pairs.size()));
    }

    @Test
    public void copiesTheDirectoriesIntoTheTables() throws Exception {
        DataSource ds = Database.empty();
        List<String> merges = new ArrayList<>();
        synch(ds, merges);

        assertEquals(9, Integer.parseInt(Database.column(ds, "SELECT COUNT(*) FROM u")));
        assertEquals("Group,Management,Managers,Workstations", Database.column(ds, "SELECT cn FROM g ORDER BY cn"));
        // the secondary brings only its hardware, less what the primary domain has already
        assertEquals("lab-pc:0:1,PRN-01:1:null,prn-02:1:null,SRV01:0:null,WS001:0:1",
            Database.column(ds, "SELECT CONCAT_WS(':', cn, isPrinter, COALESCE(isWorkstation, 'null')) FROM h ORDER BY LOWER(cn)"));
        // Counts follow cn order: Management has two direct members, and in the next line Group
        // rises from 1 to 2 once nested members are counted.
        assertEquals("1,2,1,1", Database.column(ds, "SELECT memberCount FROM g ORDER BY cn"));
        assertEquals("2,2,1,1", Database.column(ds, "SELECT memberCountFlat FROM g ORDER BY cn"));
        assertEquals("Dr Evil:2:3,O'Neil, Shaun:1:1,Wayne Gretzky:2:2",
            Database.column(ds, "SELECT CONCAT_WS(':', cn, memberOfCount, memberOfCountFlat) FROM u WHERE memberOfCount IS NOT NULL ORDER BY cn"));
        assertEquals("1", Database.column(ds, "SELECT memberOfCountFlat FROM h WHERE cn = 'WS001'"));
        // Membership rows per table, in the order u2g, h2g, g2g.
        assertEquals("5,1,1", Database.column(ds, "SELECT COUNT(*) FROM u2g UNION ALL SELECT COUNT(*) FROM h2g UNION ALL SELECT COUNT(*) FROM g2g"));
        // No merge call means no objectGUID was found already held by another row.
        assertEquals(List.of(), merges);

        // Reads rows back through the ResultSet constructors, so column names must line up with
        // what those constructors read.
        try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT * FROM u WHERE sAMAccountName = 'wgretzky'");
            rs.next();
            LDAPPerson p = new LDAPPerson(rs);
            assertEquals("Captain", p.getTitle());
            assertEquals("416-555-0199", p.getTelephoneNumber());
            assertEquals(Long.valueOf(2), p.getMemberOfCountFlat());
            rs = stmt.executeQuery("SELECT * FROM g WHERE cn = 'Group'");
            rs.next();
            LDAPGroup g = new LDAPGroup(rs);
            assertEquals(Long.valueOf(2), g.getMemberCountFlat());
            assertEquals("Everyone who counts", g.getDescription());
        }

        // nothing changed: nothing is downloaded, so a change made in SQL stays
        Database.execute(ds, "UPDATE u SET title = 'stale' WHERE cn = 'John Smith'");
        synch(ds, merges);
        assertEquals("stale", Database.column(ds, "SELECT title FROM u WHERE cn = 'John Smith'"));

        // an entry whose uSNChanged rises is updated
        primary.modify("dn: CN=John Smith,OU=People,DC=domain,DC=com", "changetype: modify", "replace: title", "title: Director",
            "-", "replace: uSNChanged", "uSNChanged: 12040");
        synch(ds, merges);
        // The new title and the new uSNChanged arrive together, showing the row was replaced from
        // the directory.
        assertEquals("Director:12040", Database.column(ds, "SELECT CONCAT(title, ':', uSNChanged) FROM u WHERE cn = 'John Smith'"));
    }

    @Test
    public void writesRowsWithQuotesAndBackslashesIntact() throws Exception {
        DataSource ds = Database.empty();
        // The comma in the cn is escaped with a backslash, and the sn holds a quote, so both
        // characters must reach the table unchanged.
        String dn = "CN=O'Neil\\, Shaun,OU=People,DC=domain,DC=com";
        // Case-insensitive keys, as attribute names arrive in any case.
        Map<String, java.util.Collection<Object>> entry = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        entry.put("objectGUID", new ArrayList<>(List.of(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 })));
        entry.put("dn", new ArrayList<>(List.of(dn)));
        entry.put("givenName", new ArrayList<>(List.of("Shaun")));
        entry.put("sn", new ArrayList<>(List.of("O'Neil")));
        // Two phone numbers, but only the first is expected in the row.
        entry.put("telephoneNumber", new ArrayList<>(List.of("604-555-0101", "604-555-0102")));
        entry.put("uSNChanged", new ArrayList<>(List.of("12345")));
        List<Map<String, java.util.Collection<Object>>> batch = new ArrayList<>(List.of(entry));
        // Writes one entry into _tmp_u; the true flag tells the handler that attributes may carry
        // several values.
        new DBResultsHandler(null, ds, "_tmp_u", 0).handle(batch, true);

        // enabled is 1, only the first number is kept, nameHints pair the given name and sn
        // without the quote, and phoneHints keep digits only.
        assertEquals(dn + "|1|12345|604-555-0101| soneil shaunoneil oshaun oneilshaun | 6045550101",
            Database.column(ds, "SELECT CONCAT_WS('|', dn, enabled, uSNChanged, telephoneNumber, nameHints, phoneHints) FROM _tmp_u"));
        // The 16 bytes of objectGUID are stored as binary, read back here as hex.
        assertEquals("0102030405060708090a0b0c0d0e0f10", Database.column(ds, "SELECT LOWER(HEX(objectGUID)) FROM _tmp_u"));

        // membership rows: the DNs found in u become rows of the group
        Database.execute(ds, "INSERT INTO u SELECT *, NULL, NULL FROM _tmp_u");
        List<Object> members = new ArrayList<>(List.of(dn, "CN=Nobody,DC=domain,DC=com"));
        // Only the DN present in u yields a membership row; the second DN matches nothing.
        new DBResultsHandler(null, ds, "_tmp_g", 0).handle("CN=G,DC=domain,DC=com", "member", new byte[16], members);
        assertEquals("0102030405060708090a0b0c0d0e0f10", Database.column(ds, "SELECT LOWER(HEX(u)) FROM _tmp_u2g"));
        // The handler empties the list it was given.
        assertTrue(members.isEmpty());
    }

    /**
     * Sixteen zero bytes with n in the last one, so CONV(HEX(...), 16, 10) in the queries turns
     * the GUID back into n.
     */
    private static byte[] guid(int n) {
        byte[] b = new byte[16];
        b[15] = (byte) n;
        return b;
    }

    private static String hex(int n) {
        return new ByteArray(guid(n)).toHexString();
    }

    /**
     * A group node carrying only its objectGUID, used as the updated group passed to
     * rebuild_u2g_flat.
     */
    private static ca.aldevan.ldap.LDAPNode group(int n) {
        ca.aldevan.ldap.LDAPNode node = new LDAPGroup();
        node.setObjectGUID(guid(n));
        return node;
    }

    @Test
    public void flattensNestedGroupsAndCycles() throws Exception {
        DataSource ds = Database.empty();
        // groups 1 > 2 > 3 > 1 (a cycle), user 9 in group 3, user 8 in group 1
        Database.execute(ds, "INSERT INTO g2g (parent, child) VALUES (0x" + hex(1) + ", 0x" + hex(2) + "), (0x" + hex(2) + ", 0x" + hex(3) + "), (0x" + hex(3) + ", 0x" + hex(1) + ")");
        Database.execute(ds, "INSERT INTO u2g (u, g) VALUES (0x" + hex(9) + ", 0x" + hex(3) + "), (0x" + hex(8) + ", 0x" + hex(1) + ")");
        // With the cycle every group reaches every other, so users 8 and 9 each end up in groups
        // 1, 2 and 3.
        new DBSynch(null, ds, ds, true, true, "domain.com").rebuild_u2g_flat(List.of(group(3)));
        assertEquals("8:1,8:2,8:3,9:1,9:2,9:3", Database.column(ds, "SELECT CONCAT(CONV(HEX(u), 16, 10), ':', CONV(HEX(g), 16, 10)) FROM u2g_flat ORDER BY 1"));

        // without the cycle, nesting flows up only
        Database.execute(ds, "DELETE FROM g2g WHERE parent = 0x" + hex(3));
        Database.execute(ds, "DELETE FROM u2g_flat");
        new DBSynch(null, ds, ds, true, true, "domain.com").rebuild_u2g_flat(List.of(group(3)));
        // Membership flows from child to parents: user 9 in group 3 reaches 2 and 1, while user 8
        // in group 1 stays in 1 alone.
        assertEquals("8:1,9:1,9:2,9:3", Database.column(ds, "SELECT CONCAT(CONV(HEX(u), 16, 10), ':', CONV(HEX(g), 16, 10)) FROM u2g_flat ORDER BY 1"));

        // no updated group: the last run's flat rows are not brought back
        Database.execute(ds, "DELETE FROM u2g_flat");
        new DBSynch(null, ds, ds, true, true, "domain.com").rebuild_u2g_flat(List.of());
        assertEquals("0", Database.column(ds, "SELECT COUNT(*) FROM u2g_flat"));
    }

    @Test
    public void copyDropsSecondaryConflictsAndTakesOverNewGUIDs() throws Exception {
        DataSource ds = Database.empty();
        // The primary already holds PC; the secondary offers pc, differing only in case, and the
        // printer LAB.
        Database.execute(ds, "INSERT INTO h (objectGUID, dn, cn, domain) VALUES (0x" + hex(1) + ", 'CN=PC,DC=domain,DC=com', 'PC', 'domain.com')");
        Database.execute(ds, "INSERT INTO _tmp_h (objectGUID, dn, cn, domain, finalObjectClass) VALUES (0x" + hex(2) + ", 'CN=PC,DC=other,DC=com', 'pc', 'other.com', 'computer'),"
            + " (0x" + hex(3) + ", 'CN=LAB,DC=other,DC=com', 'LAB', 'other.com', 'printQueue')");
        new DBSynch(null, ds, ds, false, false, "domain.com").copyToTable("_tmp_h", "h", null);
        // pc is dropped as a conflict, LAB arrives as lab with isPrinter 1 from its printQueue
        // class, and PC keeps 0.
        assertEquals("lab:1,PC:0", Database.column(ds, "SELECT CONCAT(cn, ':', COALESCE(isPrinter, 'null')) FROM h ORDER BY cn"));
        // The temporary table is emptied by the copy.
        assertEquals("0", Database.column(ds, "SELECT COUNT(*) FROM _tmp_h"));

        // the same dn under a new objectGUID: the row takes it over
        Database.execute(ds, "INSERT INTO u (objectGUID, dn, cn, title) VALUES (0x" + hex(4) + ", 'CN=A,DC=domain,DC=com', 'A', 'old')");
        Database.execute(ds, "INSERT INTO _tmp_u (objectGUID, dn, cn, title) VALUES (0x" + hex(5) + ", 'CN=A,DC=domain,DC=com', 'A', 'new')");
        List<String> merges = new ArrayList<>();
        MergeHandler mh = (table, pairs, conn) -> {
            for (Map.Entry<ByteArray, ByteArray> e : pairs.entrySet()) {
                merges.add(table + ":" + e.getKey().toHexString() + "<" + e.getValue().toHexString());
            }
        };
        new DBSynch(null, ds, ds, true, true, "domain.com").copyToTable("_tmp_u", "u", mh);
        // The single row now carries GUID 5 and the new title, and no merge pair is reported.
        assertEquals(hex(5) + ":new", Database.column(ds, "SELECT CONCAT(LOWER(HEX(objectGUID)), ':', title) FROM u"));
        assertEquals(List.of(), merges);

        // a new objectGUID that another row holds already: the pair goes to the merge handler
        Database.execute(ds, "INSERT INTO u (objectGUID, dn, cn, title) VALUES (0x" + hex(6) + ", 'CN=B,DC=domain,DC=com', 'B', 'b')");
        Database.execute(ds, "INSERT INTO _tmp_u (objectGUID, dn, cn, title) VALUES (0x" + hex(6) + ", 'CN=A,DC=domain,DC=com', 'A', 'merged')");
        new DBSynch(null, ds, ds, true, true, "domain.com").copyToTable("_tmp_u", "u", mh);
        assertEquals(hex(6) + ":merged", Database.column(ds, "SELECT CONCAT(LOWER(HEX(objectGUID)), ':', title) FROM u"));
        // The handler receives the pair as 6 for the key and 5 for the value, and one row remains,
        // holding GUID 6 and title merged.
        assertEquals(List.of("u:" + hex(6) + "<" + hex(5)), merges);
    }
}
