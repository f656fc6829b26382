/*
 * Rethrows a throwable as it is when it is unchecked or an SQLException and otherwise returns, so
 * a caller can narrow a caught Throwable before wrapping what is left.
 */
package ca.aldevan.util;

import java.sql.SQLException;

public class Throwables {

    public static void rethrowIfUnchecked(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
    }

    public static void rethrowIfSQLException(Throwable t) throws SQLException {
        if (t instanceof SQLException) {
            throw (SQLException) t;
        }
    }
}
