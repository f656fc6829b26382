/*
 * Every close form ends in the three-argument close, whose nested finally blocks still close the
 * statement and the connection after an earlier close throws.
 */
package ca.aldevan.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closes JDBC resources, result set first and connection last; nulls are skipped. The forms
 * with success commit the connection on true and roll it back on false before closing it.
 */
public class Util {

    public static void close(Connection conn) throws SQLException {
        close(null, null, conn);
    }

    public static void close(Statement stmt) throws SQLException {
        close(null, stmt, null);
    }

    public static void close(ResultSet rs, Statement stmt) throws SQLException {
        close(rs, stmt, null);
    }

    public static void close(Statement stmt, Connection conn) throws SQLException {
        close(null, stmt, conn);
    }

    /**
     * If more than one close throws, the exception from the last one to run is the one that
     * propagates, since a throwing finally replaces the earlier exception.
     */
    public static void close(ResultSet rs, Statement stmt, Connection conn) throws SQLException {
        try {
            if (rs != null) {
                rs.close();
            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } finally {
                if (conn != null) {
                    conn.close();
                }
            }
        }
    }

    public static void close(boolean success, Connection conn) throws SQLException {
        close(success, null, null, conn);
    }

    public static void close(boolean success, Statement stmt, Connection conn) throws SQLException {
        close(success, null, stmt, conn);
    }

    /**
     * The closes run in a finally, so a failing commit or rollback still releases the result set,
     * statement and connection; a null connection skips the commit or rollback but still closes
     * the rest.
     */
    public static void close(boolean success, ResultSet rs, Statement stmt, Connection conn) throws SQLException {
        try {
            if (conn != null) {
                if (success) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
            }
        } finally {
            close(rs, stmt, conn);
        }
    }
}
