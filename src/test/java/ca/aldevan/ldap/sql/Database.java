package ca.aldevan.ldap.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import standin.SqlServer;

/**
 * The MariaDB that .ci/run (stubs/mariadb.sh) starts, behind the SQL Server stand-in.
 */
public class Database {
    /**
     * Every table that empty() clears; a table left out of this list keeps rows from earlier tests
     * and would skew their counts.
     */
    static final String[] TABLES = { "u", "g", "h", "_tmp_u", "_tmp_g", "_tmp_h", "_tmp_p", "u2g", "h2g", "g2g",
        "_tmp_u2g", "_tmp_h2g", "_tmp_g2g", "u2g_flat", "h2g_flat", "_tmp_u2g_flat", "_tmp_h2g_flat" };

    /**
     * Deletes the rows of each table in TABLES over one connection, then returns the same data
     * source, so each test starts from empty tables.
     */
    static DataSource empty() throws SQLException {
        DataSource ds = new SqlServer("jdbc:mariadb://127.0.0.1:3306/ldap", "ldap", "ldap");
        try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
            for (String table : TABLES) {
                stmt.executeUpdate("DELETE FROM " + table);
            }
        }
        return ds;
    }

    /**
     * Joins the first column of every row with commas, in the order the query returns them; no
     * rows gives "", and a SQL NULL shows up as the text null through StringBuilder.append.
     */
    static String column(DataSource ds, String sql) throws SQLException {
        try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
            java.sql.ResultSet rs = stmt.executeQuery(sql);
            StringBuilder buf = new StringBuilder();
            while (rs.next()) {
                buf.append(buf.length() > 0 ? "," : "").append(rs.getString(1));
            }
            return buf.toString();
        }
    }

    static void execute(DataSource ds, String sql) throws SQLException {
        try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }
}
