/*
 * Binds one LDAP connection per group of four arguments, the first group being the primary and the
 * rest secondaries, then hands them with one SqlServer data source to DB.synchWithLDAP, printing
 * each merged row the sync reports.
 */
package ca;

import ca.aldevan.ldap.LDAP;
import ca.aldevan.ldap.sql.DB;
import ca.aldevan.ldap.sql.MergeHandler;
import ca.aldevan.util.ByteArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import standin.SqlServer;

/**
 * Copies a primary directory, and any secondaries, into the SQL tables through DB.synchWithLDAP.
 */
public class Synch
{
    public static void main( String[] args ) throws Exception
    {
        // Three database arguments plus four per directory: 7 is the primary alone, 11 adds one
        // secondary, and 9 is refused because (9-3)%4 is 2.
        if( args.length < 7 || (args.length - 3) % 4 != 0 ) {
            System.out.println( "Usage:  [jdbc-url] [db-user] [db-pass] [ldap://primary:389] [ldap://primary:3268] [login@domain.com] [pass] ([ldap-url] [gc-url] [login] [pass] of each secondary)" );
            System.exit( 1 );
        }
        DataSource ds = new SqlServer( args[0], args[1], args[2] );

        List<LDAP> directories = new ArrayList<LDAP>();
        for( int i = 3; i < args.length; i += 4 ) {
            LDAP ldap = new LDAP();
            // Each group reads url, global-catalog url, login, password, while bind takes the
            // login and password first.
            ldap.bind( args[i+2], args[i+3], args[i], args[i+1], LDAP.WINDOWS_LDAP );
            directories.add( ldap );
        }

        // Rows whose dn came back under a new objectGUID are only reported here.
        MergeHandler printMerges = ( table, merges, conn ) -> {
            for( Map.Entry<ByteArray, ByteArray> e : merges.entrySet() ) {
                System.out.println( table + ": " + e.getValue().toHexString() + " is now " + e.getKey().toHexString() );
            }
        };

        // The same data source is passed twice, and with a single directory the secondary list is
        // empty.
        DB.synchWithLDAP( directories.get(0), directories.subList(1, directories.size()), ds, ds, printMerges );
    }
}
