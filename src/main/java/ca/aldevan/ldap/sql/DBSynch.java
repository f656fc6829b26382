/*
 * Copies directory objects from one LDAP source into SQL tables. The download methods stream
 * people, containers, groups, hardware and software into _tmp staging tables through
 * DBResultsHandler, each starting from its own max serial number. copyToTable then merges a
 * staging table into its master table, and copyToGroupTables syncs the u2g, h2g and g2g link
 * tables from their staging copies. rebuild_u2g_flat expands nested group membership into the flat
 * tables, and updateGroupCounts refreshes the counts from both. Every write goes through writeDS,
 * while readConnection serves read-only work from readDS.
 */
package ca.aldevan.ldap.sql;

import ca.aldevan.ldap.LDAP;
import ca.aldevan.ldap.LDAPNode;
import ca.aldevan.ldap.LDAPPerson;
import ca.aldevan.ldap.ResultsHandler;
import ca.aldevan.util.ByteArray;
import ca.aldevan.util.ParentChildByteArrays;
import ca.aldevan.util.SQL;
import ca.aldevan.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingException;
import javax.sql.DataSource;

import net.rkbloom.logdriver.LogConnection;

import org.apache.log4j.Logger;

/**
 * 
 * This class pulls information out of LDAP (a particular domain) and dumps it into tables
 * in the specified database.
 *
 */
class DBSynch {
  private static final Logger log = Logger.getLogger(DBSynch.class);

  /**
   * Removes master links only for groups that appear in _tmp_u2g and whose user is no longer
   * staged; groups absent from staging are left alone. Example: staging holds (u1,g1) and master
   * holds (u1,g1),(u2,g1),(u3,g2), so only (u2,g1) is deleted.
   */
  private static final String SQL_DELETE_U2G_NOT_IN_TEMP =
      " DELETE FROM u2g " +
      "FROM    u2g " +
      "LEFT JOIN _tmp_u2g tmp ON (u2g.u = tmp.u AND u2g.g = tmp.g) " +
      "WHERE    u2g.g IN (SELECT g FROM _tmp_u2g) " +
      "AND tmp.u IS NULL ";

  private static final String SQL_DELETE_H2G_NOT_IN_TEMP =
      " DELETE FROM h2g " +
      "FROM    h2g " +
      "LEFT JOIN _tmp_h2g tmp ON (h2g.h = tmp.h AND h2g.g = tmp.g) " +
      "WHERE    h2g.g IN (SELECT g FROM _tmp_h2g) " +
      "AND tmp.h IS NULL ";

  /**
   * Scoped by parent group in the same way as the u2g and h2g deletes: a staged parent's child
   * list replaces its master list.
   */
  private static final String SQL_DELETE_G2G_NOT_IN_TEMP =
      " DELETE FROM g2g " +
      "FROM    g2g " +
      "LEFT JOIN _tmp_g2g tmp ON (g2g.parent = tmp.parent AND g2g.child = tmp.child) " +
      "WHERE    g2g.parent IN (SELECT parent FROM _tmp_g2g) " +
      "AND tmp.parent IS NULL ";

  /**
   * The LEFT JOIN with an IS NULL test inserts only staged pairs that are not already in the
   * master table.
   */
  private static final String SQL_INSERT_U2G_NOT_IN_MASTER =
      " INSERT INTO u2g " +
      "(u,g) " +
      "SELECT tmp.u, tmp.g " +
      "FROM    _tmp_u2g tmp " +
      "LEFT JOIN u2g ON (u2g.u = tmp.u AND u2g.g = tmp.g) " +
      "WHERE    u2g.u IS NULL ";

  private static final String SQL_INSERT_H2G_NOT_IN_MASTER =
      " INSERT INTO h2g " +
      "(h,g) " +
      "SELECT tmp.h, tmp.g " +
      "FROM    _tmp_h2g tmp " +
      "LEFT JOIN h2g ON (h2g.h = tmp.h AND h2g.g = tmp.g) " +
      "WHERE    h2g.h IS NULL ";

  private static final String SQL_INSERT_G2G_NOT_IN_MASTER =
      " INSERT INTO g2g " +
      "(parent,child) " +
      "SELECT tmp.parent, tmp.child " +
      "FROM    _tmp_g2g tmp " +
      "LEFT JOIN g2g ON (g2g.parent = tmp.parent AND g2g.child = tmp.child) " +
      "WHERE    g2g.parent IS NULL ";

  /**
   * The inner join updates only groups that have at least one u2g row, so a group whose last
   * member was removed keeps its previous memberCount.
   */
  private static final String SQL_UPDATE_GROUP_COUNT =
      " UPDATE g " +
      "SET    memberCount = t1.memberCount " +
      "FROM    g JOIN (SELECT g, COUNT(*) AS memberCount FROM u2g GROUP BY g) t1 ON g.objectGUID = t1.g ";

  private static final String SQL_UPDATE_GROUP_COUNT_FLAT =
      " UPDATE g " +
      "SET    memberCountFlat = t1.memberCountFlat " +
      "FROM    g JOIN (SELECT g, COUNT(*) AS memberCountFlat FROM u2g_flat GROUP BY g) t1 ON g.objectGUID = t1.g ";

  private static final String SQL_UPDATE_USER_COUNT =
      " UPDATE u " +
      "SET    memberOfCount = t1.memberOfCount " +
      "FROM    u JOIN (SELECT u, COUNT(*) AS memberOfCount FROM u2g WHERE u IN (SELECT DISTINCT u FROM u2g) GROUP BY u) t1 ON u.objectGUID = t1.u ";

  private static final String SQL_UPDATE_USER_COUNT_FLAT =
      " UPDATE u " +
      "SET    memberOfCountFlat = t1.memberOfCountFlat " +
      "FROM    u JOIN (SELECT u, COUNT(*) AS memberOfCountFlat FROM u2g_flat WHERE u IN (SELECT DISTINCT u FROM u2g_flat) GROUP BY u) t1 ON u.objectGUID = t1.u ";

  private static final String SQL_UPDATE_HARDWARE_COUNT =
      " UPDATE h " +
      "SET    memberOfCount = t1.memberOfCount " +
      "FROM    h JOIN (SELECT h, COUNT(*) AS memberOfCount FROM h2g WHERE h IN (SELECT DISTINCT h FROM h2g) GROUP BY h) t1 ON h.objectGUID = t1.h ";

  private static final String SQL_UPDATE_HARDWARE_COUNT_FLAT =
      " UPDATE h " +
      "SET    memberOfCountFlat = t1.memberOfCountFlat " +
      "FROM    h JOIN (SELECT h, COUNT(*) AS memberOfCountFlat FROM h2g_flat WHERE h IN (SELECT DISTINCT h FROM h2g_flat) GROUP BY h) t1 ON h.objectGUID = t1.h ";

  /**
   * _FROM_TABLE_ and _TO_TABLE_ are textual placeholders replaced in copyToTable, and both
   * parameters are bound to primaryDomain. Staged rows from other domains whose cn already exists
   * in the master table under the primary domain are dropped.
   */
  private final static String SQL_DELETE_SECONDARY_CONFLICTING_NODES =
      " DELETE FROM    _FROM_TABLE_ " +
      "WHERE    domain != ? " +
      "AND cn IN (SELECT cn FROM _TO_TABLE_ WHERE domain = ?) ";

  /**
   * Staging table names given to DBResultsHandler; containers, groups and group members all share
   * _tmp_g.
   */
  public static final String TMP_USER_TABLE = "_tmp_u";
  public static final String TMP_GROUP_TABLE = "_tmp_g";
  public static final String TMP_HARDWARE_TABLE = "_tmp_h";
  public static final String TMP_SOFTWARE_TABLE = "_tmp_p";

  private DataSource readDS;
  private DataSource writeDS;
  /**
   * Group-hierarchy queries and flattening writes used by rebuild_u2g_flat, built on the write
   * source.
   */
  private DBGroupLogic db;

  private final LDAP ldap;
  private final boolean isPrimary;
  private final String primaryDomain;
  private final boolean fetchPeople;

  /**
   * Starting serial numbers, zero until a setter is called; each download method passes its own
   * value to both the handler and the session download.
   */
  private long maxPeopleSN;
  private long maxGroupSN;
  private long maxHardwareSN;
  private long maxSoftwareSN;
  private long maxContainerSN;

  
  DBSynch(LDAP ldap, DataSource readDS, DataSource writeDS, boolean isPrimary, boolean fetchPeople,
      String primaryDomain) {
    this.ldap = ldap;
    this.readDS = readDS;
    this.writeDS = writeDS;
    this.isPrimary = isPrimary;
    this.fetchPeople = fetchPeople;
    this.primaryDomain = primaryDomain;

    this.db = new DBGroupLogic(writeDS);
  }

  public String getDomain() throws NamingException {
    return ldap.getDomain();
  }

  boolean isPrimaryLDAP() { return isPrimary; }
  boolean fetchPeople() { return fetchPeople; }
  /**
   * Groups are fetched only from the primary LDAP, while hardware is fetched from every source.
   */
  boolean fetchGroups() { return isPrimary; }
  boolean fetchHardware() { return true; }

  void reconnect() throws NamingException {
    ldap.getLDAPSession().reconnect();
  }

  
  /**
   * Returns null when nothing matches and the single person when exactly one matches; two or more
   * matches raise a NamingException that includes the count.
   */
  LDAPPerson lookup(String user) throws NamingException, SQLException {
    List<LDAPPerson> results = ldap.findUsers(user);
    if (results == null || results.isEmpty()) {
      return null;
    }
    else if (results.size() == 1) {
      return results.get(0);
    }
    else {
      throw new NamingException("lookup for [" + user + "] matched " + results.size() + " users");
    }
  }


  long getMaxPeopleSN() {
    return maxPeopleSN;
  }

  void setMaxPeopleSN(long sn) {
    maxPeopleSN = sn;
  }

  void setMaxGroupSN(long sn) {
    maxGroupSN = sn;
  }

  void setMaxHardwareSN(long sn) {
    maxHardwareSN = sn;
  }

  void setMaxSoftwareSN(long sn) {
    maxSoftwareSN = sn;
  }

  void setMaxContainerSN(long sn) {
    maxContainerSN = sn;
  }

  /**
   * Performs a deep fetch of the given nodes through the LDAP session, passing results to the handler.
   * 
   * @param nodes
   * @param rh
   * @throws NamingException
   * @throws SQLException
   */
  void deep(List<Map<String, Collection<Object>>> nodes, ResultsHandler rh) throws NamingException, SQLException {
    ldap.getLDAPSession().deepFetch(nodes, rh);
  }

  
  void people() throws NamingException, SQLException {
    people("(|(objectCategory=user)(objectCategory=contact))");
  }

  /**
   * Does nothing when fetchPeople is false, so a source configured without people leaves _tmp_u
   * untouched.
   */
  void people(String filter) throws NamingException, SQLException {
    if (fetchPeople()) {
        ResultsHandler r = new DBResultsHandler(this, writeDS, TMP_USER_TABLE, maxPeopleSN);
        ldap.getLDAPSession().download(r, filter, maxPeopleSN);
    }
  }

  /**
   * Unlike groups, containers are fetched from secondary sources as well, and they land in the
   * group staging table under their own serial number maxContainerSN.
   */
  void containers() throws NamingException, SQLException {
    ResultsHandler r = new DBResultsHandler(this, writeDS, TMP_GROUP_TABLE, maxContainerSN);
    ldap.getLDAPSession().download(r, "(|(objectCategory=organizationalUnit)(objectCategory=container)(objectCategory=domain))", maxContainerSN);
  }
  
  void groups() throws NamingException, SQLException {
    if (this.fetchGroups()) {
        ResultsHandler r = new DBResultsHandler(this, writeDS, TMP_GROUP_TABLE, maxGroupSN);
        ldap.getLDAPSession().download(r, "(objectCategory=group)", maxGroupSN);
    }
  }
  
  void hardware() throws NamingException, SQLException {
    if (fetchHardware()) {
        ResultsHandler r = new DBResultsHandler(this, writeDS, TMP_HARDWARE_TABLE, maxHardwareSN);
        ldap.getLDAPSession().download(r, "(|(objectCategory=computer)(objectCategory=printQueue))", maxHardwareSN);
    }
  }

  void software() throws NamingException, SQLException {
    ResultsHandler r = new DBResultsHandler(this, writeDS, TMP_SOFTWARE_TABLE, maxSoftwareSN);
    ldap.getLDAPSession().download(r,
        "(|(objectCategory=applicationVersion)(objectCategory=packageRegistration)(objectCategory=serviceConnectionPoint))",
        maxSoftwareSN);
  }

  /**
   * Fetches the "member" attribute of each given group into the group temp table.
   * @param groups the groups whose members are fetched
   * @throws NamingException
   * @throws SQLException
   */
  void groupMembers(Collection<LDAPNode> groups) throws NamingException, SQLException {

      // One handler is reused for every group, and each getSingleAttribute call passes the group's
      // dn and GUID; an empty collection issues no calls.
      ResultsHandler r = new DBResultsHandler(this, writeDS, TMP_GROUP_TABLE, maxGroupSN);
      for (LDAPNode group : groups) {
          String dn = group.getDN();
          byte[] guid = group.getObjectGUID();
          ldap.getLDAPSession().getSingleAttribute(r, dn, guid, "member");
      }
  }

  /**
   * Rebuilds the flat user - group and hardware - group membership tables for the
   * updated groups and all groups above them.
   */
  void rebuild_u2g_flat(Collection<LDAPNode> updatedGroups) throws SQLException {

    // parentSet grows as the walk climbs and ends up holding every parent reached.
    Set<ByteArray> parentSet = LDAPNode.toGuidSet(updatedGroups);
    Set<ParentChildByteArrays> masterSet = new HashSet<ParentChildByteArrays>(256);

    // Each round queries pairs for the parents found in the previous round. The walk stops when a
    // round adds no unseen parent or returns only pairs already collected, so cycles cannot make
    // it loop forever.
    Set<ParentChildByteArrays> newPairs = this.db.getHigherPairs(parentSet);
    while (! masterSet.containsAll(newPairs)) {
      masterSet.addAll(newPairs);
      
      Set<ByteArray> newParents = ParentChildByteArrays.getParentSet(newPairs);
      newParents.removeAll(parentSet);
      if (newParents.isEmpty()) {
        break;
      }
      else {
        newPairs = this.db.getHigherPairs(newParents);
        parentSet.addAll(newParents);
      }
    }

    // Every group touched by the walk, whether as a parent or as a child, is reset and then
    // tracked by a token.
    Set<ByteArray> childSet = ParentChildByteArrays.getChildSet(masterSet);
    Set<ByteArray> allGuids = new HashSet<ByteArray>(256);
    allGuids.addAll(parentSet);
    allGuids.addAll(childSet);

    this.db.intializeFlatten(allGuids);
    
    // Each GUID gets a distinct token numbered from 1. A parent's token set grows into the union
    // of its descendants' tokens, and this growth drives the fixpoint loop below.
    Map<ByteArray, Set<Integer>> map = new HashMap<ByteArray, Set<Integer>>(allGuids.size());
    int token = 0;
    for (ByteArray guid : allGuids) {
      token++;
      Set<Integer> tokens = new TreeSet<Integer>();
      tokens.add(token);
      map.put(guid, tokens);
    }
    
    int u2gDel;
    int u2gIns;
    int h2gDel;
    int h2gIns;
    boolean success = false;
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = SQL.writeConnection(this.writeDS);

      // propagate each child's tokens up to its parents until no parent gains a new token
      boolean changeOccured = true;
      // Token sets only grow and are bounded by the token count, so the loop ends even with
      // cycles. Example chain A over B over C, starting as A{1}, B{2}, C{3}. The first pass gives
      // A{1,2} and B{2,3}. The second pass adds 3 to A and flattens (A,B) again. The third pass
      // changes nothing, so the loop stops.
      while (changeOccured) {
        changeOccured = false;
        
        for (ParentChildByteArrays pair : masterSet) {
          ByteArray parent = pair.parent;
          ByteArray child = pair.child;
          
          Set<Integer> childTokens = map.get(child);
          Set<Integer> parentTokens = map.get(parent);
          // Creates an empty set and logs a warning rather than failing when a parent has no token
          // set.
          if (parentTokens == null) {
            log.warn("no parentTokens for: 0x" + parent.toHexString());
            parentTokens = new TreeSet<Integer>();
            map.put(parent, parentTokens);
          }
          // flattenByOneDegree runs only when the parent gains a token, so it is called again each
          // time deeper membership reaches that parent.
          if (! parentTokens.containsAll(childTokens)) {
            parentTokens.addAll(childTokens);
            this.db.flattenByOneDegree(conn, pair.parent, pair.child);
            changeOccured = true;
          }
        }
      }
      
      // Commits the flattening writes before the delta statements run on the same connection.
      conn.commit();

      stmt = conn.createStatement();
      String q;
      // replace rewrites every occurrence, so the target becomes u2g_flat and the source becomes
      // _tmp_u2g_flat; for example, _tmp_u2g becomes _tmp_u2g_flat and u2g.u becomes u2g_flat.u.
      q = SQL_DELETE_U2G_NOT_IN_TEMP.replace("u2g", "u2g_flat");
      u2gDel = stmt.executeUpdate(q);

      q = SQL_INSERT_U2G_NOT_IN_MASTER.replace("u2g", "u2g_flat");
      u2gIns = stmt.executeUpdate(q);

      q = SQL_DELETE_H2G_NOT_IN_TEMP.replace("h2g", "h2g_flat");
      h2gDel = stmt.executeUpdate(q);

      q = SQL_INSERT_H2G_NOT_IN_MASTER.replace("h2g", "h2g_flat");
      h2gIns = stmt.executeUpdate(q);
      System.out.println("flatten (u2gDel, u2gIns, h2gDel, h2gIns) : (" + u2gDel + ", " + u2gIns + ", " + h2gDel + ", " + h2gIns + ")");

      // success stays false if any statement throws, and it is passed to Util.close with the
      // connection.
      success = true;
    }
    finally {
      Util.close(success, stmt, conn);
    }

  }
  /**
   * Syncs all three link tables in one statement session: all deletes run first, then all inserts,
   * then the direct group member counts are recomputed from the updated u2g.
   */
  void copyToGroupTables() throws SQLException {

    Connection conn = null;
    Statement stmt = null;
    int del_u2g;
    int del_h2g;
    int del_g2g;
    int ins_u2g;
    int ins_h2g;
    int ins_g2g;
    boolean success = false;
    try {
      conn = SQL.writeConnection(this.writeDS);
      stmt = conn.createStatement();

      del_u2g = stmt.executeUpdate(SQL_DELETE_U2G_NOT_IN_TEMP);
      del_h2g = stmt.executeUpdate(SQL_DELETE_H2G_NOT_IN_TEMP);
      del_g2g = stmt.executeUpdate(SQL_DELETE_G2G_NOT_IN_TEMP);

      ins_u2g = stmt.executeUpdate(SQL_INSERT_U2G_NOT_IN_MASTER);
      ins_h2g = stmt.executeUpdate(SQL_INSERT_H2G_NOT_IN_MASTER);
      ins_g2g = stmt.executeUpdate(SQL_INSERT_G2G_NOT_IN_MASTER);

      // Only the direct group count is updated here; updateGroupCounts handles the flat count and
      // the user and hardware counts.
      stmt.executeUpdate(SQL_UPDATE_GROUP_COUNT);

      System.out.println("Deletes (u2g, h2g, g2g) : (" + del_u2g + ", " + del_h2g + ", " + del_g2g + ")");
      System.out.println("Inserts (u2g, h2g, g2g) : (" + ins_u2g + ", " + ins_h2g + ", " + ins_g2g + ")");
      success = true;
    }
    finally {
      Util.close(success, stmt, conn);
    }
  }

  /** Updates the direct and flat membership counts of groups, users and hardware. */
  void updateGroupCounts() throws SQLException {
    
    Connection conn = null;
    Statement stmt = null;
    boolean success = false;
    try {
      conn = SQL.writeConnection(this.writeDS);
      stmt = conn.createStatement();

      stmt.executeUpdate(SQL_UPDATE_GROUP_COUNT_FLAT);
      stmt.executeUpdate(SQL_UPDATE_USER_COUNT);
      stmt.executeUpdate(SQL_UPDATE_USER_COUNT_FLAT);
      stmt.executeUpdate(SQL_UPDATE_HARDWARE_COUNT_FLAT);
      stmt.executeUpdate(SQL_UPDATE_HARDWARE_COUNT);
      success = true;
    }
    finally {
      Util.close(success, stmt, conn);
    }
  }

  /**
   * Copies the rows of a _tmp table into its real table and returns the copied rows as nodes.
   * <p>
   * For a secondary LDAP, rows whose cn clashes with the primary domain are first removed
   * from the _tmp table. Rows whose dn matches but whose objectGUID differs are handed to the
   * merge handler, then the outdated rows are deleted, existing rows are updated, new rows are
   * inserted and the _tmp table is emptied.
   */
  Collection<LDAPNode> copyToTable(String fromTable, String toTable, MergeHandler mh) throws SQLException {
    
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    
    boolean success = false;
    // Secondary sources first drop staged rows that clash with the primary domain, committing that
    // cleanup in a separate transaction.
    if (! this.isPrimaryLDAP()) {
      try {
      
        conn = writeDS.getConnection();
        conn = new LogConnection(conn);
        conn.setAutoCommit(false);
        
        String q = SQL_DELETE_SECONDARY_CONFLICTING_NODES.replace("_FROM_TABLE_", fromTable);
        q = q.replace("_TO_TABLE_", toTable);
        PreparedStatement pstmt = conn.prepareStatement(q);
        stmt = pstmt;
        pstmt.setString(1, this.primaryDomain);
        pstmt.setString(2, this.primaryDomain);
        int count = pstmt.executeUpdate();
        // For the hardware table only, staged cn and dNSHostName values are lowercased, and this
        // happens only on secondary sources.
        if ("h".equals(toTable)) {
          pstmt.close();
          stmt = conn.createStatement();
          stmt.executeUpdate(" UPDATE " + fromTable + " SET cn = LOWER(cn) WHERE cn IS NOT NULL ");
          stmt.executeUpdate(" UPDATE " + fromTable + " SET dNSHostName = LOWER(dNSHostName) WHERE dNSHostName IS NOT NULL ");
        }
        success = true;
        System.out.println(count + " conflicts from secondary LDAP deleted.");
      }
      finally {
        Util.close(success, rs, stmt, conn);
        // Cleared so that later finally blocks never close this connection a second time.
        conn = null;
      }
    }
    
    // The column list comes from the staging table and is used in both the update and the insert,
    // so the master table must have every one of these columns.
    Set<String> cols = SQL.getColumns(writeDS, fromTable);

    // The returned nodes are a snapshot of the staged rows taken before any merge, and the staging
    // table is emptied later.
    ArrayList<LDAPNode> nodes = new ArrayList<LDAPNode>(4096);
    try {
    
      conn = writeDS.getConnection();
      conn = new LogConnection(conn);
      conn.setAutoCommit(false);

      stmt = conn.createStatement();
      rs = stmt.executeQuery("SELECT * FROM " + fromTable);
      while (rs.next()) {
        nodes.add(new LDAPNode(rs));
      }
    }
    finally {
      Util.close(rs, stmt, conn);
      conn = null;
    }
    
    /*
     * Take over the new objectGUID for rows of x whose dn matches a new objectGUID in _tmp_x
     */
    StringBuilder buf = new StringBuilder(128);
    // When a staged GUID is new to the master table, the master row with the same dn takes over
    // that GUID in place, so it never becomes a merge pair.
    buf.append("UPDATE ").append(toTable);
    buf.append(" SET objectGUID=t.objectGUID FROM ");
    buf.append(toTable).append(" JOIN ( ");
    buf.append(" SELECT objectGUID, dn FROM ").append(fromTable);
    buf.append(" WHERE objectGUID NOT IN (SELECT objectGUID FROM ");
    buf.append(toTable).append(" ) ) t ON (").append(toTable).append(".dn = t.dn)");
    String updateChangedGuidRows = buf.toString();

    HashMap<ByteArray,ByteArray> mergePairs = new HashMap<ByteArray,ByteArray>();
    buf = new StringBuilder(1024);
    // Runs after the GUID takeover has been committed, so it finds only dn matches that are still
    // mismatched, such as a staged GUID that already belongs to another master row. Each pair maps
    // the new GUID to the old one; if several old GUIDs share one new GUID, the last row read
    // wins.
    buf.append(" SELECT t.objectGUID AS new, ").append(toTable).append(".objectGUID AS old");
    buf.append(" FROM ").append(fromTable).append(" t INNER JOIN ");
    buf.append(toTable).append(" ON (t.dn = ").append(toTable).append(".dn AND ");
    buf.append("t.objectGUID != ").append(toTable).append(".objectGUID) ");
    try {
    
      conn = writeDS.getConnection();
      conn = new LogConnection(conn);
      conn.setAutoCommit(false);

      stmt = conn.createStatement();
      stmt.executeUpdate(updateChangedGuidRows);
      stmt.close();
      conn.commit();
    
      stmt = conn.createStatement();
      rs = stmt.executeQuery(buf.toString());
      while (rs.next()) {
        byte[] newGuid = rs.getBytes("new");
        byte[] oldGuid = rs.getBytes("old");
        mergePairs.put(new ByteArray(newGuid), new ByteArray(oldGuid));
      }
    }
    finally {
      Util.close(rs, stmt, conn);
      conn = null;
    }
    
    // rows with the same dn but a different objectGUID are handed to the merge handler
    if (! mergePairs.isEmpty()) {
      success = false;
      try {
      
        conn = writeDS.getConnection();
        conn = new LogConnection(conn);
        conn.setAutoCommit(false);

        mh.handleMerges(toTable, mergePairs, conn);
        success = true;
      }
      finally {
        Util.close(success, conn);
        conn = null;
      }
    }
    
    /*
     * Delete rows that are out dated (in :: x but new in :: _tmp_x)
     */
    buf = new StringBuilder(1024);
    // Removes the master rows left with an old GUID that the merge handler has just seen.
    buf.append(" DELETE FROM ").append(toTable).append(" WHERE objectGUID IN (");
    buf.append(" SELECT t2.objectGUID FROM ").append(fromTable).append(" t1 ");
    buf.append(" INNER JOIN ").append(toTable).append(" t2 ON (");
    buf.append(" t1.dn = t2.dn AND t1.objectGUID != t2.objectGUID ) )");
    String deleteOldGuids = buf.toString();

    /*
     * Copy columns for existing rows (_tmp_x => x)
     */
    buf = new StringBuilder(4096);
    buf.append("UPDATE ");
    buf.append(toTable);
    buf.append(" SET");
    for (String col : cols) {
      buf.append(" ").append(col).append("=").append(fromTable).append(".").append(col).append(",");
    }
    buf.setCharAt(buf.length()-1, ' ');
    buf.append(" FROM ").append(toTable).append(" JOIN ").append(fromTable);
    buf.append(" ON ").append(toTable).append(".objectGUID=").append(fromTable).append(".objectGUID");
    String copyExistingRows = buf.toString();

    /*
     * Delete the rows from _tmp_x that already exist in x
     */
    buf = new StringBuilder(128);
    // Must run after the column copy, which joins on these staged rows, and before the insert,
    // which would otherwise duplicate them. Example: with staged X already in master and a new Z,
    // X is updated, X is removed from staging, and only Z is inserted.
    buf.append("DELETE FROM ").append(fromTable);
    buf.append(" WHERE objectGUID IN (SELECT objectGUID FROM ");
    buf.append(toTable).append(")");
    String deleteCopiedRows = buf.toString();

    /*
     * Copy new rows into (_tmp_x => x)
     */
    buf = new StringBuilder(128);
    buf.append("INSERT INTO ").append(toTable).append(" (");
    for (String col : cols) {
      buf.append(col).append(",");
    }
    buf.setCharAt(buf.length()-1, ')');
    buf.append(" SELECT ");
    for (String col : cols) {
      buf.append(col).append(",");
    }
    buf.setCharAt(buf.length()-1, ' ');
    buf.append(" FROM ").append(fromTable);
    String copyNewRows = buf.toString();

    success = false;
    stmt = null;
    try {
    
      conn = writeDS.getConnection();
      conn = new LogConnection(conn);
      conn.setAutoCommit(false);

      // All four steps, the hardware flags and the staging wipe share one transaction whose
      // outcome is passed to Util.close through success.
      stmt = conn.createStatement();
      stmt.executeUpdate(deleteOldGuids);
      stmt.executeUpdate(copyExistingRows);
      stmt.executeUpdate(deleteCopiedRows);
      stmt.executeUpdate(copyNewRows);
      
      if ("h".equals(toTable)) {
        // Both flags are set only where they are still NULL, so values already stored on existing
        // rows are kept.
        stmt.executeUpdate(" UPDATE h SET isPrinter = (CASE h.finalObjectClass WHEN 'printQueue' THEN 1 ELSE 0 END) WHERE isPrinter IS NULL ");
        stmt.executeUpdate(" UPDATE h SET isWorkstation = 1 WHERE (operatingSystem LIKE '%2000 Pro%' OR operatingSystem LIKE '%xp pro%' OR operatingSystem LIKE '%vista%' OR operatingSystem LIKE '%windows 7%') AND isWorkstation IS NULL ");
      }
      // Empties the staging table so that the next download starts from an empty table.
      stmt.executeUpdate("DELETE FROM " + fromTable);
      success = true;
    }
    finally {
      Util.close(success, stmt, conn);
    }
    return nodes;
  }

  DataSource getWriteDS(){ return this.writeDS; }
  
  /**
   * Autocommit, read-only mode and READ_UNCOMMITTED isolation are set on the raw connection before
   * it is wrapped in LogConnection. Any failure closes the connection and rethrows.
   */
  Connection readConnection() throws SQLException {
    Connection conn = null;
    try {
      conn = readDS.getConnection();
      conn.setAutoCommit(true);
      conn.setReadOnly(true);
      conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
      conn = new LogConnection(conn);
      
      return conn;
      
    } catch (Throwable t) {
      SQL.closeAndRethrow(conn, t);
      //this should never happen because close and rethrow will bail out, but the compiler doesn't know that.
      throw new RuntimeException("couldn't rethrow: " + t, t);
    }
  }

  @Override
  public String toString() {
    return this.ldap.toString() + " fetchPeople=" + this.fetchPeople;
  }
}
