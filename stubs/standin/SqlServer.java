/*
 * Stand-in for Microsoft SQL Server, which can't be had here: a DataSource over MariaDB whose
 * connections behave as SQL Server's do for this code. They rewrite only the two T-SQL forms
 * MariaDB lacks and pass every other statement on as it is:
 *   DELETE FROM t FROM t LEFT JOIN ... WHERE ...    ->  DELETE t FROM t LEFT JOIN ... WHERE ...
 *   UPDATE t SET c = e, ... FROM t JOIN ... [WHERE] ->  UPDATE t JOIN ... SET t.c = e, ... [WHERE]
 * (FROM, SET, WHERE and commas count only outside parentheses and quotes), and they add
 * NO_BACKSLASH_ESCAPES to the session's sql_mode, since SQL Server takes backslashes literally.
 */
package standin;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

public class SqlServer implements DataSource {
    private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall", "nativeSQL", "execute",
        "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

    private final MariaDbDataSource mariadb;

    public SqlServer(String url, String user, String password) throws SQLException {
        mariadb = new MariaDbDataSource(url);
        mariadb.setUser(user);
        mariadb.setPassword(password);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return wrap(mariadb.getConnection());
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        return wrap(mariadb.getConnection(user, password));
    }

    private static Connection wrap(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SET SESSION sql_mode = CONCAT_WS(',', NULLIF(@@SESSION.sql_mode, ''), 'NO_BACKSLASH_ESCAPES')");
        }
        return rewriting(Connection.class, conn);
    }

    /** Rewrites the SQL handed to the object's methods; the statements it makes rewrite theirs. */
    private static <T> T rewriting(Class<T> type, T target) {
        return type.cast(Proxy.newProxyInstance(SqlServer.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (SQL_METHODS.contains(method.getName()) && args[0] instanceof String) {
                args[0] = rewrite((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                return result instanceof Statement && "createStatement".equals(method.getName())
                    ? rewriting(Statement.class, (Statement) result) : result;
            } catch (InvocationTargetException ite) {
                throw ite.getCause();
            }
        }));
    }

    static String rewrite(String sql) {
        String s = sql.trim();
        String upper = s.toUpperCase(Locale.ENGLISH);
        if (upper.startsWith("DELETE FROM ")) {
            int from = find(s, "FROM", 12);
            if (from >= 0) {
                String table = s.substring(12, from).trim();
                return "DELETE " + table + " " + s.substring(from);
            }
        } else if (upper.startsWith("UPDATE ")) {
            int set = find(s, "SET", 7);
            int from = find(s, "FROM", set);
            if (set >= 0 && from >= 0) {
                String table = s.substring(7, set).trim();
                int where = find(s, "WHERE", from);
                String joins = s.substring(from + 4, where >= 0 ? where : s.length()).trim();
                StringBuilder buf = new StringBuilder("UPDATE ").append(joins).append(" SET ");
                String assignments = s.substring(set + 3, from);
                int start = 0;
                for (int comma = find(assignments, ",", 0); ; comma = find(assignments, ",", start)) {
                    String one = assignments.substring(start, comma >= 0 ? comma : assignments.length()).trim();
                    int eq = one.indexOf('=');
                    buf.append(start > 0 ? ", " : "").append(one.substring(0, eq).contains(".") ? "" : table + ".").append(one);
                    if (comma < 0) {
                        break;
                    }
                    start = comma + 1;
                }
                return buf.append(where >= 0 ? " " + s.substring(where) : "").toString();
            }
        }
        return sql;
    }

    /**
     * Where the word (or a comma) stands outside parentheses and quotes, from the given index on;
     * -1 when it doesn't.
     */
    private static int find(String s, String word, int from) {
        int depth = 0;
        char quote = 0;
        for (int i = Math.max(from, 0); i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && s.regionMatches(true, i, word, 0, word.length())
                && (",".equals(word) || ((i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)) && s.charAt(i - 1) != '_')
                    && (i + word.length() == s.length() || !Character.isLetterOrDigit(s.charAt(i + word.length())) && s.charAt(i + word.length()) != '_')))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return mariadb.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        mariadb.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        mariadb.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return mariadb.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return mariadb.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : mariadb.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || mariadb.isWrapperFor(iface);
    }
}
