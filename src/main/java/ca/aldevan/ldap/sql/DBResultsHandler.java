/*
 * Writes batches of directory objects, each a map from attribute name to values, into one SQL
 * table. The first handle loads the table's columns once and renders each object through toSQL as
 * a literal SELECT. The SELECTs are joined by UNION ALL under one INSERT, which is either run or
 * the batch is handed to DBSynch.deep. The second handle pairs one GUID with the objectGUIDs of
 * rows in u, h and g whose dn is listed, using three parameterized inserts on one connection.
 */
package ca.aldevan.ldap.sql;

import ca.aldevan.ldap.ResultsHandler;
import ca.aldevan.ldap.win2000.AttributeNames;
import ca.aldevan.util.Hex;
import ca.aldevan.util.LDAPUtil;
import ca.aldevan.util.SQL;
import ca.aldevan.util.Strings;
import ca.aldevan.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingException;
import javax.sql.DataSource;

class DBResultsHandler implements ResultsHandler
{
   /**
    * toSQL writes "true" or "false" for these names, in any case, as 1 or 0; other values pass
    * unchanged.
    */
   private static final Set<String> BOOLEAN_NAMES = new TreeSet<String>();
   
   static {
      BOOLEAN_NAMES.add(AttributeNames.PRINT_COLLATE);
      BOOLEAN_NAMES.add(AttributeNames.PRINT_COLOR);
      BOOLEAN_NAMES.add(AttributeNames.PRINT_DUPLEX_SUPPORTED);
      BOOLEAN_NAMES.add(AttributeNames.PRINT_STAPLING_SUPPORTED);
   }

   /**
    * The one-row select of the bound GUID is cross joined with each matching objectGUID, so three
    * matching dns insert three pairs and none insert nothing; _DNS_ becomes one placeholder per
    * dn.
    */
   private static final String QUERY_OF_BEAUTY_U2G = " INSERT INTO _tmp_u2g (g,u) SELECT g,u FROM    ( SELECT ? AS g ) t1,    ( SELECT objectGUID AS u FROM u WHERE dn IN ( _DNS_ ) ) t2 ";
   private static final String QUERY_OF_BEAUTY_H2G = " INSERT INTO _tmp_h2g (g,h) SELECT g,h FROM    ( SELECT ? AS g ) t1,    ( SELECT objectGUID AS h FROM h WHERE dn IN ( _DNS_ ) ) t2 ";
   private static final String QUERY_OF_BEAUTY_G2G = " INSERT INTO _tmp_g2g (parent,child) SELECT parent,child FROM    ( SELECT ? AS parent ) t1,    ( SELECT objectGUID AS child FROM g WHERE dn IN ( _DNS_ ) ) t2 ";

   private final DataSource writeDS;
   private final DBSynch    dbSynch;
   private final String     table;
   /**
    * When true, binary values become bare 0x hex and quotes are doubled; when false, X'..' hex,
    * backslash escaping and FROM DUAL are used.
    */
   private boolean          isMicrosoft  = true;
   /**
    * Highest uSNChanged seen, seeded by the constructor and raised by every rendered row, even
    * when the batch is not written.
    */
   private volatile long    maxSN;
   /**
    * Loaded on the first non-empty batch; the column list and every SELECT walk this same set and
    * skip the same two names, keeping values aligned with columns.
    */
   private volatile Set<String> cols;
   
   public DBResultsHandler( DBSynch dbSynch
                          , DataSource writeDS
                          , String     table
                          , long       maxSN )
   {
      this.dbSynch        = dbSynch;
      this.writeDS        = writeDS;
      this.table          = table;
      this.maxSN          = maxSN;
   }
   
   /** {@inheritDoc} */
   @Override
   public void handle( List<Map<String,Collection<Object>>> vals, boolean isUpdate ) throws NamingException, SQLException
   {
      if (vals == null || vals.isEmpty()) return;
      if (cols == null) {
         cols = SQL.getColumns( writeDS, table );
      }
      
      StringBuilder buf = new StringBuilder( 16 * 1024 );

      // nameHints and phoneHints are skipped in the loop and added last to match toSQL's order:
      // cols {cn, mail} give INSERT INTO t (cn,mail,nameHints, phoneHints).
      if (isUpdate)
      {
         buf.append( "INSERT INTO " );
         buf.append( table );
         buf.append( " (" );
         for (Iterator<String> i=cols.iterator(); i.hasNext(); )
         {
            String s = i.next();
            if ("nameHints".equals( s ) 
             || "phoneHints".equals( s ))
            {
               continue;
            }
            buf.append( s );
            buf.append( "," );
         }
         buf.append( "nameHints" );
         buf.append( ", " );
         buf.append( "phoneHints" );
         buf.append( ")" );
      }
      
      boolean firstRow = true;
      // Only the first SELECT carries AS aliases; later rows follow as UNION ALL SELECT and match
      // by position.
      for (Map<String,Collection<Object>> ldapObject : vals)
      {
         long sn = toSQL( cols, ldapObject, buf, firstRow );
         maxSN = Math.max( maxSN, sn );
         firstRow = false;
      }
      
      if (isUpdate)
      {
         Connection writeConn = null;
         Statement  stmt      = null;
         try
         {
            writeConn = SQL.writeConnection( writeDS );
            stmt      = writeConn.createStatement();
            // The whole batch is one statement and one commit; on failure the finally block still
            // closes both resources.
            stmt.executeUpdate( buf.toString() );
            writeConn.commit();
         }
         finally
         {
            Util.close( stmt, writeConn );
         }
      }
      // The caller's list is cleared only after DBSynch.deep returns.
      if (!isUpdate)
      {
         dbSynch.deep( vals, this );
         vals.clear();
      }
   }
   
   /** {@inheritDoc} */
   @Override
   public void handle( String dn, String key, byte[] guid, List<Object> val ) throws NamingException, SQLException
   {
      if (val == null || val.isEmpty()) return;
      
      // For three dns each statement binds four parameters: the GUID at 1 and the dns at 2 to 4;
      // every element must be a String.
      String questionMarks = SQL.questionMarks( val.size() );
      String u2g = QUERY_OF_BEAUTY_U2G.replaceFirst( "_DNS_", questionMarks );
      String h2g = QUERY_OF_BEAUTY_H2G.replaceFirst( "_DNS_", questionMarks );
      String g2g = QUERY_OF_BEAUTY_G2G.replaceFirst( "_DNS_", questionMarks );

      Connection        conn = null;
      PreparedStatement stmt = null;
      boolean           success = false;
      
      try
      {
         conn = SQL.writeConnection( writeDS );
         
         stmt = conn.prepareStatement( u2g );
         int pos = 1;
         stmt.setBytes( pos++, guid );
         for (Object o : val) {
            stmt.setString( pos++, (String)o );
         }
         stmt.executeUpdate();
         stmt.close();
         
         stmt = conn.prepareStatement( h2g );
         pos = 1;
         stmt.setBytes( pos++, guid );
         for (Object o : val) {
            stmt.setString( pos++, (String)o );
         }
         stmt.executeUpdate();
         stmt.close();
         
         stmt = conn.prepareStatement( g2g );
         pos = 1;
         stmt.setBytes( pos++, guid );
         for (Object o : val) {
            stmt.setString( pos++, (String)o );
         }
         stmt.executeUpdate();
         
         success = true;
      }
      finally
      {
         // val is cleared only when all three inserts succeed, so after a failure the caller keeps
         // the dns.
         Util.close( success, stmt, conn );
         if (success)
         {
            // Everything worked
            val.clear();
         }
      }
   }
   
   /**
    * Appends one SELECT for ldapObject and returns its uSNChanged, or 0 when missing or not a
    * whole number.
    */
   private long toSQL( Set<String>               cols
                     , Map<String,Collection<Object>> ldapObject
                     , StringBuilder             buf
                     , boolean                   firstRow
                     )
   {
      long uSNChanged = 0L;
      
      if (firstRow) {
         buf.append( "\n SELECT ");
      } else {
         buf.append( "\n UNION ALL SELECT ");
      }
      for (Iterator<String> it=cols.iterator(); it.hasNext(); ) {
         String key = it.next();
         if (!"nameHints".equals( key ) 
          && !"phoneHints".equals( key ) ) {
            Collection<Object> vals = ldapObject.get( key );
            Object firstVal = null;
            if (vals != null) {
               // Only the first value is written; a present but empty collection makes next()
               // throw NoSuchElementException.
               firstVal = vals.iterator().next();
            }
            if (BOOLEAN_NAMES.contains( key )) { 
               if ("true".equalsIgnoreCase( (String)firstVal )) {
                  firstVal = "1";
               } else if ("false".equalsIgnoreCase( (String)firstVal )) {
                  firstVal = "0";
               }
            }
            
            boolean isBinary = firstVal != null && (firstVal instanceof byte[]);
            if (isBinary) {
               byte bytes[] = (byte[])firstVal;
               if (isMicrosoft) {
                  firstVal = " 0x"+Hex.encode( bytes )+" ";
               } else {
                  firstVal = "X'"+Hex.encode( bytes )+"'";
               }
            } else if (firstVal != null) {
               firstVal = quoteLiteral( (String)firstVal );
            }
            if (firstVal != null) {
               buf.append( isBinary ? "" : "N'" );
               buf.append( firstVal );
               buf.append( isBinary ? "" : "'" );
               if (!isBinary && AttributeNames.USN_CHANGED.equals( key )) {
                  // A number such as 12345 passes quoting unchanged and parses; other text leaves
                  // 0.
                  try { uSNChanged = Long.parseLong( (String)firstVal ); }
                  catch (NumberFormatException nfe) { /* eat */ }
               }
            } else if (AttributeNames.ENABLED.equalsIgnoreCase( key )) {
               // A missing enabled value, matched ignoring case, is written as 1, not NULL.
               buf.append( 1 );
            } else {
               buf.append( "NULL" );
            }
            if (firstRow) {
               buf.append( " AS " );
               buf.append( key ); 
            }
            buf.append( "," );
         } // if
      } // for
      
      String nameHints  = LDAPUtil.toNameHints( ldapObject );
      String phoneHints = LDAPUtil.toPhoneHints( ldapObject );
      
      if (nameHints != null) 
      {
         buf.append( "N' " );
         // Apostrophes are dropped rather than escaped here, while phone hints keep and escape
         // them.
         nameHints = Strings.replace( nameHints, '\'', "" );
         buf.append( quoteLiteral( nameHints ) );
         buf.append( "'" ).append( firstRow ? " AS nameHints" : "" );
      } 
      else 
      {
         buf.append( "NULL" ).append( firstRow ? " AS nameHints" : "" );
      }
      
      if (phoneHints != null) 
      {
         buf.append( ", N' " );
         buf.append( quoteLiteral( phoneHints ) );
         buf.append( "' " ).append( firstRow ? " AS phoneHints" : "" );
      }
      else 
      {
         buf.append( ", NULL " ).append( firstRow ? " AS phoneHints" : "" );
      }
      
      if (!isMicrosoft) 
      {
         buf.append( "FROM DUAL " );
      }
      return uSNChanged; 
   }

   /**
    * Without isMicrosoft, backslashes are doubled before quotes become \', so the added backslash
    * is not doubled again: a\b becomes a\\b and it's becomes it\'s; with it, it's becomes it''s.
    */
   private String quoteLiteral( String s )
   {
      if (isMicrosoft) {
         return Strings.replace( s, '\'', "''" );
      }
      return Strings.replace( Strings.replace( s, '\\', "\\\\" ), '\'', "\\'" );
   }
}
