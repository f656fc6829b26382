/*
 * Group-hierarchy helpers over a SQL data source, used to flatten user and host membership.
 * getHigherPairs finds the direct parent groups of a set of group GUIDs through g2g.
 * intializeFlatten seeds _tmp_u2g_flat and _tmp_h2g_flat with the direct u2g and h2g rows of those
 * groups. flattenByOneDegree copies a child group's flat members into its parent, so repeated
 * calls over parent-child pairs spread membership up nested groups one level per call. GUID sets
 * are sent in batches of at most 500 bound parameters.
 */
package ca.aldevan.ldap.sql;

import ca.aldevan.util.ByteArray;
import ca.aldevan.util.ParentChildByteArrays;
import ca.aldevan.util.SQL;
import ca.aldevan.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.sql.DataSource;

class DBGroupLogic {

    /**
     * _GUIDS_ is replaced by one placeholder per GUID in the batch before the statement is
     * prepared.
     */
    private static final String SQL_GET_PARENT_GUIDS =
            " SELECT parent, child FROM g2g WHERE child IN ( _GUIDS_ ) ";

    private static final String SQL_FLATTEN_U2G_INITIAL_CLEAN =
            " DELETE FROM _tmp_u2g_flat ";

    private static final String SQL_FLATTEN_H2G_INITIAL_CLEAN =
            " DELETE FROM _tmp_h2g_flat ";

    private static final String SQL_FLATTEN_U2G_INITIAL_INSERT =
            " INSERT INTO _tmp_u2g_flat (u,g) SELECT u,g FROM u2g WHERE g IN ( _GUIDS_ ) ";

    private static final String SQL_FLATTEN_H2G_INITIAL_INSERT =
            " INSERT INTO _tmp_h2g_flat (h,g) SELECT h,g FROM h2g WHERE g IN ( _GUIDS_ ) ";

    /**
     * Inserts, under parameter 1, each user that group 2 holds in the flat table and group 3 does
     * not. Parameters 1 and 3 are both the parent, so rows the parent already has are not added
     * again.
     */
    private static final String SQL_FLATTEN_U2G_BY_ONE_DEGREE =
            " INSERT INTO _tmp_u2g_flat (g,u) " +
            "SELECT t1.g, t2.u " +
            "FROM    ( SELECT ? AS g ) t1, " +
            "   ( SELECT u FROM _tmp_u2g_flat WHERE g = ? AND u NOT IN (SELECT u FROM _tmp_u2g_flat WHERE g = ?)) t2 ";

    private static final String SQL_FLATTEN_H2G_BY_ONE_DEGREE =
            " INSERT INTO _tmp_h2g_flat (g,h) " +
            "SELECT t1.g, t2.h " +
            "FROM    ( SELECT ? AS g ) t1, " +
            "   ( SELECT h FROM _tmp_h2g_flat WHERE g = ? AND h NOT IN (SELECT h FROM _tmp_h2g_flat WHERE g = ?)) t2 ";

    private final DataSource ds;


    public DBGroupLogic(final DataSource ds) {
        this.ds = ds;

        // A null data source is rejected at construction, so ds is non-null in every method.
        if (ds == null) {
            throw new NullPointerException("ds is null");
        }
    }



    /**
     * Returns the (parent, child) rows of g2g whose child is among the given GUIDs, one level
     * only. A null or empty set gives an empty set without opening a connection.
     */
    public Set<ParentChildByteArrays> getHigherPairs(final Set<ByteArray> origGuids) throws SQLException
    {
        if (origGuids == null || origGuids.isEmpty()) {
            return new HashSet<ParentChildByteArrays>();
        }

        final ArrayList<ByteArray> guids = new ArrayList<ByteArray>(origGuids);
        final ArrayList<ByteArray> tempList = new ArrayList<ByteArray>(512);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final HashSet<ParentChildByteArrays> newSet = new HashSet<ParentChildByteArrays>(256);

        try {
            conn = SQL.writeConnection(ds);
            while (!guids.isEmpty())
            {
                tempList.clear();

                final Iterator<ByteArray> it = guids.iterator();
                // Moves up to 500 GUIDs from the working list into the batch. For example, 1,200
                // GUIDs run as batches of 500, 500 and 200, and the loop ends when the list is
                // empty.
                for (int i = 0; i < 500 && it.hasNext(); i++) {
                    tempList.add(it.next());
                    it.remove();
                }


                final String questionMarks = SQL.questionMarks(tempList.size());
                final String q = SQL_GET_PARENT_GUIDS.replace("_GUIDS_", questionMarks);

                stmt = conn.prepareStatement(q);
                int pos = 1;
                for (final ByteArray guid: tempList) {
                    final byte[] b = guid.bytes;
                    if (b != null) {
                        stmt.setBytes(pos++, b);
                    }
                }
                rs = stmt.executeQuery();

                while (rs.next()) {
                    final byte[] parent = rs.getBytes("parent");
                    final byte[] child = rs.getBytes("child");
                    newSet.add(new ParentChildByteArrays(parent, child));
                }
                rs.close();
                stmt.close();
            }
        } finally {
            Util.close(rs, stmt, conn);
        }

        return newSet;
    }



    /**
     * Clears both flat tables, then copies the direct memberships of the given groups into them.
     * With a null or empty set the tables are still cleared and nothing is inserted.
     */
    public void intializeFlatten(final Set<ByteArray> guidsInPlay) throws SQLException
    {
        final ArrayList<ByteArray> tempGuids = new ArrayList<ByteArray>(512);

        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        try {
            conn = SQL.writeConnection(ds);

            stmt = conn.prepareStatement(SQL_FLATTEN_U2G_INITIAL_CLEAN);
            stmt.executeUpdate();
            stmt.close();

            stmt = conn.prepareStatement(SQL_FLATTEN_H2G_INITIAL_CLEAN);
            stmt.executeUpdate();

            if (guidsInPlay == null || guidsInPlay.isEmpty()) {
                success = true;
                return;
            }

            stmt.close();

            // The clear is committed before the inserts start, so it stays committed even if a
            // later batch throws.
            conn.commit();


            final ArrayList<ByteArray> guids = new ArrayList<ByteArray>(guidsInPlay);
            while (!guids.isEmpty())
            {
                tempGuids.clear();

                final Iterator<ByteArray> it = guids.iterator();
                for (int i = 0; i < 500 && it.hasNext(); i++) {
                    tempGuids.add(it.next());
                    it.remove();
                }


                final String questionMarks = SQL.questionMarks(tempGuids.size());

                String q1 = SQL_FLATTEN_U2G_INITIAL_INSERT;
                String q2 = SQL_FLATTEN_H2G_INITIAL_INSERT;

                q1 = q1.replace("_GUIDS_", questionMarks);
                q2 = q2.replace("_GUIDS_", questionMarks);


                // Each batch binds both inserts, so the users and hosts of one group set are
                // copied together.
                stmt = conn.prepareStatement(q1);
                int pos = 1;
                for (final ByteArray guid: tempGuids) {
                    if (guid.bytes != null) {
                        stmt.setBytes(pos++, guid.bytes);
                    }
                }
                stmt.executeUpdate();
                stmt.close();



                stmt = conn.prepareStatement(q2);
                pos = 1;
                for (final ByteArray guid: tempGuids) {
                    if (guid.bytes != null) {
                        stmt.setBytes(pos++, guid.bytes);
                    }
                }
                stmt.executeUpdate();
                stmt.close();
            }

            success = true;
        } finally {
            Util.close(success, stmt, conn);
        }

    }



    /**
     * Uses the caller's connection and closes only its own statements, so committing is left to
     * the caller. Example: user U is in C, C is in B and B is in A. Calling (B, C) adds U to B,
     * and then (A, B) adds U to A; in the opposite order A gets nothing from U.
     */
    public void flattenByOneDegree(final Connection conn, final ByteArray parent, final ByteArray child) throws SQLException
    {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(SQL_FLATTEN_U2G_BY_ONE_DEGREE);
            stmt.setBytes(1, parent.bytes);
            stmt.setBytes(2, child.bytes);
            stmt.setBytes(3, parent.bytes);
            stmt.executeUpdate();
            stmt.close();

            stmt = conn.prepareStatement(SQL_FLATTEN_H2G_BY_ONE_DEGREE);
            stmt.setBytes(1, parent.bytes);
            stmt.setBytes(2, child.bytes);
            stmt.setBytes(3, parent.bytes);
            stmt.executeUpdate();
        } finally {
            Util.close(stmt);
        }
    }

}
