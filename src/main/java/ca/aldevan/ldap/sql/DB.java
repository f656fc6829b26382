/*
 * Runs a synchronisation pass from a primary directory and any secondary directories into SQL
 * tables. synchWithLDAP builds one DBSynch per directory, all tagged with the primary's domain,
 * and handles them in order. For each one it reads the highest stored uSNChanged for the domain,
 * empties the _tmp_ staging tables, reconnects, and fetches people, groups and hardware. It then
 * copies into the main tables and refreshes group members, group tables, flat user-to-group
 * membership and group counts.
 */
package ca.aldevan.ldap.sql;

import ca.aldevan.ldap.LDAP;
import ca.aldevan.ldap.LDAPNode;
import ca.aldevan.util.NullSafe;
import ca.aldevan.util.SQL;
import ca.aldevan.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DB {

    private static final Logger log = Logger.getLogger(DB.class);


    public static void synchWithLDAP(final LDAP primaryLDAP, final List<LDAP> secondaryLDAPs,
                                     final DataSource readDS, final DataSource writeDS,
                                     final MergeHandler mh) throws NamingException, SQLException
    {
        // Only the primary fetches people. Secondaries are added after it, so the primary runs
        // first, and null entries are skipped.
        final List<DBSynch> synchs = new ArrayList<DBSynch>();

        final String primaryDomain = primaryLDAP.getDomain();

        synchs.add(new DBSynch(primaryLDAP, readDS, writeDS, true, true, primaryDomain));


        if (secondaryLDAPs != null) {
            for (final LDAP ldap: secondaryLDAPs) {
                if (ldap != null) {
                    final boolean fetchPeople = false;
                    final boolean isPrimary = false;
                    synchs.add(new DBSynch(ldap, readDS, writeDS, isPrimary, fetchPeople, primaryDomain));
                }
            }
        }

        for (final DBSynch dbSynch: synchs)
        {
            final String domain;
            // A directory whose domain cannot be read is logged and skipped without stopping the
            // others.
            try {
                domain = dbSynch.getDomain();
            } catch (NamingException ne) {
                log.warn("DBSynch failure for " + dbSynch + " " + ne);
                continue;
            }

            boolean success = false;
            Connection conn = null;
            Statement stmt = null;

            Long maxChangedSN = null;
            // This block has no catch, so an SQLException ends the whole method and leaves later
            // directories unprocessed.
            try {
                    conn = SQL.writeConnection(dbSynch.getWriteDS());

                    final Long g = maxUSNChanged(conn, "g", domain);
                    final Long h = maxUSNChanged(conn, "h", domain);
                    final Long u = maxUSNChanged(conn, "u", domain);

                    // The three table maxima are merged into one value, and that value seeds all
                    // three fetch thresholds below. If it is null, the thresholds are not set.
                    maxChangedSN = NullSafe.max(NullSafe.max(g, h), u);

                    log.info(domain + " maxSN (u,g,h) is (" + u +", " + g +", " + h + ")");

                    stmt = conn.createStatement();
                    stmt.executeUpdate(" DELETE FROM _tmp_u ");
                    stmt.executeUpdate(" DELETE FROM _tmp_g ");
                    stmt.executeUpdate(" DELETE FROM _tmp_h ");
                    stmt.executeUpdate(" DELETE FROM _tmp_p ");
                    stmt.executeUpdate(" DELETE FROM _tmp_u2g ");
                    stmt.executeUpdate(" DELETE FROM _tmp_h2g ");
                    stmt.executeUpdate(" DELETE FROM _tmp_g2g ");

                    success = true;
                } finally {
                    Util.close(success, stmt, conn);
                }

                // A CommunicationException gets exactly one retry; a second failure propagates.
                try {
                    dbSynch.reconnect();
                } catch (CommunicationException ce) {
                    dbSynch.reconnect();
                }

                if (maxChangedSN != null) {
                    dbSynch.setMaxPeopleSN(maxChangedSN);
                    dbSynch.setMaxGroupSN(maxChangedSN);
                    dbSynch.setMaxHardwareSN(maxChangedSN);
                }

                log.info("About to start LDAP Synch: " + dbSynch);

                dbSynch.people();
                dbSynch.groups();
                dbSynch.hardware();

                dbSynch.copyToTable("_tmp_u", "u", mh);
                dbSynch.copyToTable("_tmp_h", "h", mh);

                // copyToTable for g returns the groups it changed. groupMembers and
                // rebuild_u2g_flat work only on that collection, so this call must come first.
                final Collection<LDAPNode> updatedGroups = dbSynch.copyToTable("_tmp_g", "g", mh);
                try {
                    dbSynch.groupMembers(updatedGroups);
                } catch (CommunicationException ce) {
                    dbSynch.groupMembers(updatedGroups);
                }

                dbSynch.copyToGroupTables();

                dbSynch.rebuild_u2g_flat(updatedGroups);

                dbSynch.updateGroupCounts();
        }
    }


    // Highest uSNChanged stored for the domain in the given table, or null if there is none
    private static Long maxUSNChanged(final Connection conn, final String table, final String domain) throws SQLException
    {
        // The table name is concatenated and only the domain is bound; callers pass g, h or u.
        try (PreparedStatement ps = conn.prepareStatement(" SELECT MAX(uSNChanged) FROM " + table + " WHERE domain = ?")) {
            ps.setString(1, domain);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                final long value = rs.getLong(1);
                // MAX over no matching rows gives one row holding SQL NULL, which getLong reads as
                // 0; wasNull turns that into null.
                return rs.wasNull() ? null : Long.valueOf(value);
            }
        }
    }
}
