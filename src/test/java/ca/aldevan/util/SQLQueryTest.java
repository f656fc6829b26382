/*
 * Runs SQL's query helpers against the _tmp_p table, which each test refills through filled()
 * before querying. The fixed rows have GUIDs 0x01 to 0x03, cn values ' Alpha ', 'beta' and
 * 'ALPHA', and uSNChanged values 5, NULL and 7. Every expected value below is derived from those
 * rows.
 */
package ca.aldevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Test;

import standin.SqlServer;

/**
 * SQL's helpers that need a connection, on the MariaDB that .ci/run starts.
 */
public class SQLQueryTest {

    /**
     * Deleting first makes each test independent of earlier runs and of test order. The statement
     * is closed here, but the connection is handed to the caller, which must close it.
     */
    private static Connection filled() throws Exception {
        DataSource ds = new SqlServer("jdbc:mariadb://127.0.0.1:3306/ldap", "ldap", "ldap");
        Connection conn = ds.getConnection();
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("DELETE FROM _tmp_p");
            stmt.executeUpdate("INSERT INTO _tmp_p (objectGUID, cn, uSNChanged) VALUES (0x01, ' Alpha ', 5), (0x02, 'beta', NULL), (0x03, 'ALPHA', 7)");
        }
        return conn;
    }

    @Test
    public void querySingleValue() throws Exception {
        try (Connection conn = filled()) {
            // A NULL column value and an empty result both give null, so null alone cannot tell
            // them apart.
            assertEquals(Long.valueOf(7), SQL.querySingleValue(conn, "SELECT MAX(uSNChanged) FROM _tmp_p"));
            assertNull(SQL.querySingleValue(conn, "SELECT uSNChanged FROM _tmp_p WHERE cn = 'beta'"));
            assertNull(SQL.querySingleValue(conn, "SELECT uSNChanged FROM _tmp_p WHERE cn = 'none'"));
        }
    }

    @Test
    public void queryToSet() throws Exception {
        try (Connection conn = filled()) {
            // NULL becomes 0 in a long set, and the set's iteration order follows the rows.
            // Lowercasing and trimming fold ' Alpha ' and 'ALPHA' into one entry, leaving two.
            assertEquals(List.of(5L, 0L, 7L), List.copyOf(SQL.queryToSet(conn, "SELECT uSNChanged FROM _tmp_p ORDER BY objectGUID", SQL.SET_TYPE_LONG)));
            assertEquals(List.of("alpha", "beta"), List.copyOf(SQL.queryToSet(conn, "SELECT cn FROM _tmp_p ORDER BY objectGUID", SQL.SET_TYPE_LOWERCASE_TRIMMED_STRING)));
            Set<?> guids = SQL.queryToSet(conn, "SELECT objectGUID FROM _tmp_p", SQL.SET_TYPE_BYTE_ARRAY);
            // The 32-character string "01" followed by zeros must equal the stored 0x01 GUID,
            // which comes back as 16 bytes (see the bytes check in queryToMap).
            assertTrue(guids.contains(new ByteArray(Pad.right("01", '0', 32))));
            // An unknown set type (0) gives an empty set instead of an exception.
            assertTrue(SQL.queryToSet(conn, "SELECT cn FROM _tmp_p", 0).isEmpty());
        }
    }

    @Test
    public void queryToMap() throws Exception {
        try (Connection conn = filled()) {
            Map<?, ?> m = SQL.queryToMap(conn, "SELECT cn, uSNChanged FROM _tmp_p ORDER BY objectGUID", SQL.MAP_TYPE_LOWERCASE_TRIMMED_STRING_TO_LONG);
            // a repeated key keeps its first place and its last value
            assertEquals("{alpha=7, beta=0}", m.toString());
            Map<?, ?> bytes = SQL.queryToMap(conn, "SELECT cn, objectGUID FROM _tmp_p WHERE cn = 'beta'", SQL.MAP_TYPE_LOWERCASE_TRIMMED_STRING_TO_BYTES);
            assertEquals(16, ((ByteArray) bytes.get("beta")).bytes.length);
        }
    }

    @Test
    public void queryToGridAndColumns() throws Exception {
        try (Connection conn = filled()) {
            // Each row becomes one map keyed by column alias, with values left untrimmed. A query
            // with no rows gives an empty array, not null.
            Map<String, String>[] grid = SQL.queryToGrid(conn, "SELECT cn AS name, uSNChanged AS usn FROM _tmp_p ORDER BY objectGUID");
            assertEquals(3, grid.length);
            assertEquals("{name= Alpha , usn=5}", grid[0].toString());
            assertEquals(0, SQL.queryToGrid(conn, "SELECT cn FROM _tmp_p WHERE 1 = 0").length);
        }
        // Opens its own connection from the DataSource. The expected list is alphabetical and
        // names every column of _tmp_p, so any schema change fails here.
        Set<String> cols = SQL.getColumns(new SqlServer("jdbc:mariadb://127.0.0.1:3306/ldap", "ldap", "ldap"), "_tmp_p");
        assertEquals("[cn, description, dn, domain, enabled, finalObjectClass, name, nameHints, objectGUID, phoneHints, uSNChanged]", cols.toString());
    }
}
