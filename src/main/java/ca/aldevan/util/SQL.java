/*
 * JDBC helpers that open pooled connections set up for writing (auto-commit off) or reading
 * (read-only, read-uncommitted) and wrap them in LogConnection. They also run a query and collect
 * the first column or columns into a set, a map or an array of row maps, and build SQL text
 * fragments. The query helpers close their own ResultSet and Statement but leave the caller's
 * Connection open; getColumns opens and closes its own connection. A failure while opening a
 * connection closes it before the error propagates.
 */
package ca.aldevan.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.sql.DataSource;

import net.rkbloom.logdriver.LogConnection;

public class SQL {
  /**
   * Selectors for queryToMap: the key is column 1, trimmed and lowercased, and the value is column
   * 2.
   */
  public static final int MAP_TYPE_LOWERCASE_TRIMMED_STRING_TO_BYTES = 1;
  public static final int MAP_TYPE_LOWERCASE_TRIMMED_STRING_TO_LONG = 2;

  /**
   * Selectors for queryToSet, which reads column 1 of each row.
   */
  public static final int SET_TYPE_LONG = 100;
  public static final int SET_TYPE_STRING = 200;
  public static final int SET_TYPE_LOWERCASE_TRIMMED_STRING = 201;
  public static final int SET_TYPE_BYTE_ARRAY = 300;

  /**
   * Filters on table name only, so a table of that name in any schema contributes its columns.
   */
  private static final String MYSQL_GET_COLUMNS =
      " SELECT    column_name, data_type  FROM    information_schema.columns  WHERE   table_name = ? ";


  /**
   * Closes c and swallows anything the close throws so it can't hide t, then passes t to the
   * Throwables rethrow helpers; callers put their own throw after this call in case it returns.
   */
  public static void closeAndRethrow(Connection c, Throwable t) throws SQLException {
    try {
      Util.close(c);
    } catch (Throwable t2) {
      //ignore
    }
    Throwables.rethrowIfSQLException(t);
    Throwables.rethrowIfUnchecked(t);
  }

  public static Connection writeConnection(DataSource ds) throws SQLException {
    Connection conn = null;
    try {
      conn = ds.getConnection();
      // With auto-commit off, the caller must commit or roll back.
      conn.setAutoCommit(false);
      // Wrapping comes after setup, so the logged connection already has these settings.
      conn = new LogConnection(conn);
      return conn;
    } catch (Throwable t) {
      SQL.closeAndRethrow(conn, t);
      // Reached only if closeAndRethrow returns normally; it also gives the catch block the
      // terminating statement the compiler needs.
      throw new RuntimeException("couldn't rethrow: " + t, t);
    }
  }

  public static Connection readConnection(DataSource ds) throws SQLException {
    Connection conn = null;
    try {
      conn = ds.getConnection();
      conn.setReadOnly(true);
      // Reads may see rows that other transactions have not yet committed.
      conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      conn = new LogConnection(conn);
      return conn;
    } catch (Throwable t) {
      SQL.closeAndRethrow(conn, t);
      throw new RuntimeException("couldn't rethrow: " + t, t);
    }
  }

  /**
   * Parses column 1 of the first row as a Long and ignores later rows; no rows or an SQL NULL
   * gives null, and non-integer text such as "3.5" throws NumberFormatException.
   */
  public static Long querySingleValue(Connection conn, String q) throws SQLException {
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(q);
      if (rs.next()) {
        String s = rs.getString(1);
        return s == null ? null : Long.parseLong(s);
      } else {
        return null;
      }
    } finally {
      // conn is left open; it belongs to the caller.
      Util.close(rs, stmt);
    }
  }

  public static Set<String> getColumns(DataSource ds, String table) throws SQLException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = ds.getConnection();
      stmt = conn.prepareStatement(MYSQL_GET_COLUMNS);
      stmt.setString(1, table);
      // TreeSet sorts the names and merges duplicates, such as the same table appearing in two
      // schemas.
      TreeSet<String> cols = new TreeSet<String>();
      rs = stmt.executeQuery();
      while (rs.next()) {
        String colName = rs.getString("column_name");
        // Null or blank names are skipped; kept names are not trimmed.
        if (colName != null && !"".equals(colName.trim())) {
          cols.add(colName);
        }
      }
      return cols;
    } finally {
      Util.close(rs, stmt, conn);
    }
  }

  /**
   * Adds column 1 of every row to an insertion-ordered set, converted per setType; an unknown
   * setType gives an empty set. Duplicates merge, so with SET_TYPE_LOWERCASE_TRIMMED_STRING " Foo"
   * and "foo" become one entry.
   */
  public static Set queryToSet(Connection conn, String query, int setType) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Set set = new LinkedHashSet(1024);
    try {
      stmt = conn.prepareStatement(query);
      rs = stmt.executeQuery();
      while (rs.next()) {
        switch (setType) {
          case SQL.SET_TYPE_LONG:
            // getLong returns 0 for SQL NULL, so a NULL row adds 0L.
            set.add(rs.getLong(1));
            break;
          case SQL.SET_TYPE_STRING:
          case SQL.SET_TYPE_LOWERCASE_TRIMMED_STRING:
            String s = rs.getString(1);
            if (setType == SQL.SET_TYPE_LOWERCASE_TRIMMED_STRING) {
              // A fixed locale keeps lowercasing independent of the default locale, for example
              // Turkish dotless i.
              s = s != null ? s.trim().toLowerCase(Locale.ENGLISH) : null;
            }
            set.add(s);
            break;
          case SQL.SET_TYPE_BYTE_ARRAY:
            set.add(new ByteArray(rs.getBytes(1)));
            break;
        }//switch
      }//while
      return set;
    } finally {
      Util.close(rs, stmt);
    }
  }

  /**
   * Maps column 1 (trimmed, lowercased) to column 2 as ByteArray or long, per mapType; any other
   * mapType gives an empty map. A repeated key keeps its first position but takes the last row's
   * value.
   */
  public static Map queryToMap(Connection conn, String query, int mapType) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Map m = new LinkedHashMap(1024);
    try {
      stmt = conn.prepareStatement(query);
      rs = stmt.executeQuery();
      while (rs.next()) {
        switch (mapType) {
          case MAP_TYPE_LOWERCASE_TRIMMED_STRING_TO_BYTES:
          case MAP_TYPE_LOWERCASE_TRIMMED_STRING_TO_LONG:
            String s = rs.getString(1);
            s = s != null ? s.trim().toLowerCase(Locale.ENGLISH) : null;
            if (mapType == MAP_TYPE_LOWERCASE_TRIMMED_STRING_TO_BYTES) {
              m.put(s, new ByteArray(rs.getBytes(2)));
            } else {
              m.put(s, rs.getLong(2));
            }
            break;
        }//switch
      }//while
      return m;
    } finally {
      Util.close(rs, stmt);
    }
  }

  /**
   * Each row maps column labels to values, with the labels in sorted order.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, String>[] queryToGrid(Connection conn, String query) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Map> resultsList = new ArrayList<Map>(1024);
    try {
      stmt = conn.prepareStatement(query);
      rs = stmt.executeQuery();
      // Labels are read once from the metadata, so every row uses the same keys; getColumnLabel
      // returns AS aliases.
      ResultSetMetaData rsMeta = rs.getMetaData();
      final int colCount = rsMeta.getColumnCount();
      final String[] colHeaders = new String[colCount];
      for (int i = 1; i <= colCount; i++) {
        colHeaders[i - 1] = rsMeta.getColumnLabel(i);
      }
      while (rs.next()) {
        // Two columns with the same label share one key, and the later column's value wins.
        Map<String, String> row = new TreeMap<String, String>();
        for (int i = 1; i <= colCount; i++) {
          String k = colHeaders[i-1];
          String v = rs.getString(i);
          row.put(k, v);
        }
        resultsList.add(row);
      }
      // With no rows this returns an empty array; the raw Map[] is returned as Map<String,
      // String>[] under the unchecked suppression.
      return resultsList.toArray(new Map[resultsList.size()]);
    } finally {
      Util.close(rs, stmt);
    }
  }

  /**
   * Joins each element's toString with commas and no spaces, so [a, b, c] gives "a,b,c"; an empty
   * collection gives "".
   */
  public static String listOfNames(Collection<? extends Object> names) {
    StringBuilder buf = new StringBuilder();
    for (Object o : names) {
      buf.append(o.toString()).append(',');
    }
    if (buf.length() > 0) {
      buf.deleteCharAt(buf.length() - 1);
    }
    return buf.toString();
  }

  /**
   * Builds JDBC placeholders: 3 gives "?,?,? ", because the last comma becomes a space instead of
   * being removed; zero or a negative count gives "".
   */
  public static String questionMarks(int howMany) {
    if (howMany <= 0) {
      return "";
    } else {
      StringBuilder buf = new StringBuilder(howMany * 2);
      for (int i = 0; i < howMany; i++) {
        buf.append("?,");
      }
      buf.setCharAt(buf.length() - 1, ' ');
      return buf.toString();
    }
  }

  /**
   * Makes an N-prefixed SQL string literal by doubling single quotes, so O'Brien becomes
   * N'O''Brien'; null becomes the bare keyword NULL.
   */
  public static String nvarchar(Object o) {
    if (o != null) {
      String s = o.toString().replace("'", "''");
      return "N'" + s + "'";
    } else {
      return "NULL";
    }
  }
}
