/*
 * Contract for code that applies a map of ByteArray pairs to a table over a given connection.
 */
package ca.aldevan.ldap.sql;

import ca.aldevan.util.ByteArray;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface MergeHandler
{
   void handleMerges( String table, Map<ByteArray, ByteArray> merges, Connection conn ) throws SQLException;
}
