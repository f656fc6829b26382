package ca.aldevan.ldap;

import ca.aldevan.ldap.win2000.Win2000LDAPSession;
import ca.aldevan.util.ByteArray;
import ca.aldevan.util.LDAPUtil;
import ca.aldevan.util.Pad;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * A facade for searching and reading an LDAP directory.
 */
public class LDAP
{
    private static final Logger log = Logger.getLogger(LDAP.class);

    public static final int WINDOWS_2000_LDAP = 0;
    public static final int WINDOWS_2003_LDAP = 1;
    public static final int WINDOWS_2008_LDAP = 2;

    /**
     * Only a default. bind() stores the value for login() but builds a Win2000LDAPSession for
     * every value.
     */
    public static final int WINDOWS_LDAP = WINDOWS_2000_LDAP;

    private String      ldapURL;
    private String        gcURL;
    private String             roleAccount;
    private int                ldapImplementation;
    private LDAPSession        ldapSession;
    private boolean                    isBound   = false;
    private boolean                    isPrimary = false;

    public LDAPSession getLDAPSession()
    {
        return ldapSession;
    }

    public boolean isBound()
    {
        return isBound;
    }

    /**
     * Establish an LDAP session.
     *
     * @param user         The user to bind to the ldapURL.
     * @param password     The user's password.
     * @param ldapURL      The LDAP URL to query.
     * @param gcURL        The Global Catalog URL to query.
     * @param ldapImplementation  The directory implementation, kept for later binds.
     */
    public void bind( String user, String password, String ldapURL, String gcURL, int ldapImplementation )
    {
        this.ldapURL     = ldapURL;
        this.gcURL       = gcURL;
        this.ldapImplementation = ldapImplementation;
        this.roleAccount = user;
        ldapSession = new Win2000LDAPSession( user, password, ldapURL, gcURL, false );
        isBound = true;
    }

    public void disconnect() throws NamingException
    {
        // Nulling the session makes a repeat call a no-op. Lookups after this throw
        // NullPointerException until bind() runs again.
        if( ldapSession != null ) {
            ldapSession.disconnect();
            ldapSession = null;
        }
    }

    /**
     * @param dn The DN of an object in this LDAP directory.
     * @return The node for the DN.
     * @throws NamingException For JNDI Errors.
     */
    public LDAPNode lookup( String dn ) throws NamingException, SQLException
    {
        // Needs a live session from bind().
        return ldapSession.get( dn );
    }

    /**
     * @param q    The search string.
     * @return Users and contacts matching q.
     * @throws NamingException For JNDI Errors.
     * @throws IllegalArgumentException When q is null or empty, which would search for everything.
     */
    public List<LDAPPerson> findUsers( String q ) throws NamingException, SQLException
    {
        // drop any "@domain" suffix, only the account part is searched for
        String u = ( q != null ) ? q.trim() : "";
        int x    = u.indexOf( '@' );
        if( x >= 0 ) {
            u = u.substring( 0, x );
        }
        u = trimToStar( u );
        if( "*".equals(u) ) {
            throw new IllegalArgumentException( "q=[" + q + "] results in search for all [*].  Not allowed for user search." );
        }
        // This exact filter string is what search() compares against to build LDAPPerson nodes.
        return q( "(|(objectCategory=user)(objectCategory=contact))", u );
    }

    /**
     * Searches objects of any category.  A search for everything ("*") is not allowed.
     */
    public List<LDAPNode> findAnything( String q ) throws NamingException, SQLException
    {
        String any = trimToStar( q );
        if( "*".equals(any) ) {
            throw new IllegalArgumentException( "q=[" + q + "] results in search for all [*].  Not allowed for anything search." );
        }
        return q( "(objectCategory=*)", any );
    }
    public List<LDAPContainer> findContainers( String q ) throws NamingException, SQLException
    {
        // This exact filter string is what search() compares against to build LDAPContainer nodes.
        return q( "(|(objectCategory=organizationalUnit)(objectCategory=container)(objectCategory=domain))", trimToStar( q ) );
    }
    public List<LDAPNode> findComputers( String q ) throws NamingException, SQLException
    {
        return q( "(objectCategory=computer)", trimToStar( q ) );
    }

    public List<LDAPGroup> findGroups( String q ) throws NamingException, SQLException
    {
        // This exact filter string is what search() compares against to build LDAPGroup nodes.
        return q( "(objectCategory=group)", trimToStar( q ) );
    }
    public List<LDAPNode> findLocations( String q ) throws NamingException, SQLException
    {
        return q( "(objectCategory=physicalLocation)", trimToStar( q ) );
    }
    public List<LDAPNode> findPrinters( String q ) throws NamingException, SQLException
    {
        return q( "(objectCategory=printQueue)", trimToStar( q ) );
    }
    public List<LDAPNode> findSoftware( String q ) throws NamingException, SQLException
    {
        return q( "(|(objectCategory=applicationVersion)(objectCategory=packageRegistration)(objectCategory=serviceConnectionPoint))", trimToStar( q ) );
    }

    /**
     * Given an objectCategory, find objects that match the search.
     *
     * Example:  findObjects( "user", "Ambr*" ).  null is "*".
     *
     * @param objectType    "user", "group", "computer" etc
     * @param search  "Ambr*", etc, null/"" per "*"
     * @return List<LDAPNode>
     */
    public List<LDAPNode> findObjects( String objectType, String search ) throws NamingException, SQLException
    {
        return q( "(objectCategory=" + objectType + ")", trimToStar( search ) );
    }





    /**
     * The GUID filter bypasses escapeFilter() and goes straight to search(), giving
     * "(&(objectCategory=*)(objectGUID=...))". No hit returns null; more than one throws.
     */
    public LDAPNode findObjectByGUID( ByteArray guid ) throws NamingException, SQLException
    {
        String specificGuidFilter = "(objectGUID=" + guid.toStringForLDAP() + ")";
        List<LDAPNode> list = search( "(objectCategory=*)", specificGuidFilter );
        if( list.isEmpty() ) {
            return null;
        }
        if( list.size() == 1 ) {
            return list.get( 0 );
        }
        throw new RuntimeException( "findObjectByGUID() found " + list.size() + " objects!?!?! eek" );
    }

    /** See findObjectByGUID( ByteArray ) for documentation. */
    public LDAPNode findObjectByGUID( byte[] guid ) throws NamingException, SQLException
    {
        return findObjectByGUID( new ByteArray(guid) );
    }






    /**
     * Returns a raw List whose element type is whatever search() builds for objectTypeFilter, so
     * callers' generic types rely on that mapping. For example, "Smith (HR)*" gives "(|(cn=Smith
     * \28HR\29*)(name=...)(sAMAccountName=...))".
     */
    private List q( String objectTypeFilter, String q ) throws NamingException, SQLException
    {
        // match cn, name or sAMAccountName; wildcards in q are kept
        String v = escapeFilter( q );
        String filter = "(|(cn="+v+")(name="+v+")(sAMAccountName="+v+"))";

        // retry once on a communication failure
        try {
            return search( objectTypeFilter, filter );
        } catch( CommunicationException ce ) {
            return search( objectTypeFilter, filter );
        }
    }

    /**
     * Escapes the LDAP filter specials except '*', so wildcard searches still work.
     */
    private static String escapeFilter( String s )
    {
        // Callers never pass null. The length is only a starting capacity, since each special
        // character grows by two, e.g. "(" becomes "\28".
        StringBuilder buf = new StringBuilder( s.length() );
        for( char c : s.toCharArray() ) {
            switch( c ) {
                case '\\': buf.append( "\\5c" ); break;
                case '(':  buf.append( "\\28" ); break;
                case ')':  buf.append( "\\29" ); break;
                case '\0': buf.append( "\\00" ); break;
                default:   buf.append( c );
            }
        }
        return buf.toString();
    }



    private List search( String objectFilter, String filter ) throws NamingException, SQLException
    {
        // Both filters blank gives a null filter, and a blank filter with a type filter also gives
        // null. A filter without a type filter is used alone. For example,
        // "(objectCategory=group)" with "(|(cn=a*)...)" gives
        // "(&(objectCategory=group)(|(cn=a*)...))".
        filter = ( filter != null )      ? filter.trim()      : "";
        objectFilter = ( objectFilter != null ) ? objectFilter.trim() : "";

        if( "".equals(objectFilter) && "".equals(filter) ) {
            filter = null;
        } else if( !"".equals(objectFilter) ) {
            filter = ( !"".equals(filter) )        ? ("(&"+objectFilter+filter+")")        : null;
        }

        List<Map<String,Collection<Object>>> results = ldapSession.download( null, filter, 0L );
        List list = new ArrayList( results.size() );

        for( Map<String,Collection<Object>> m : results ) {
            LDAPNode node;
            // The node class is chosen by exact string equality with the literals in
            // findUsers()/allUsers(), findGroups() and findContainers(). Any other filter gives a
            // plain LDAPNode.
            if( "(|(objectCategory=user)(objectCategory=contact))".equals(objectFilter) ) {
                node = new LDAPPerson( m );
            } else if( "(objectCategory=group)".equals(objectFilter) ) {
                node = new LDAPGroup( m );
            } else if( "(|(objectCategory=organizationalUnit)(objectCategory=container)(objectCategory=domain))".equals(objectFilter) ) {
                node = new LDAPContainer( m );
            } else {
                node = new LDAPNode( m );
            }
            list.add( node );
        }
        return list;
    }

    public List<LDAPPerson> allUsers() throws NamingException, SQLException
    {
        // Calls q() directly because findUsers() rejects "*".
        return q( "(|(objectCategory=user)(objectCategory=contact))", "*" );
    }

    public List<LDAPGroup> allGroups() throws NamingException, SQLException
    {
        return findGroups( "*" );
    }

    public List<LDAPContainer> allContainers() throws NamingException, SQLException
    {
        return findContainers( "*" );
    }



    /**
     * @param user       username
     * @param password   password
     * @return The user, if the username and password authenticate against this LDAP directory, else null.
     * @throws NamingException For JNDI errors, or when several users match.
     * @see LDAP
     */
    public LDAPPerson login( String user, String password ) throws NamingException, SQLException
    {
        // A null user yields null rather than an exception.
        if( user == null ) {
            return null;
        }

        user = user.trim();

        // append the domain when the user name has none
        int x = user.indexOf( '@' );
        if( x < 0 ) {
            user = user + "@" + getDomain();
        }

        // A separate instance bound with the caller's credentials, so this instance's session and
        // role account stay as they are. The finally block disconnects it on every path.
        LDAP ldap = new LDAP();
        try {
            ldap.bind( user, password, this.ldapURL, this.gcURL, this.ldapImplementation );

            // findUsers() strips the "@domain" part again, so matching is on the account name.
            List<LDAPPerson> users = ldap.findUsers( user );
            for( Iterator<LDAPPerson> it=users.iterator(); it.hasNext(); ) {
                LDAPPerson p = it.next();
                // Drops contacts and any entry whose finalObjectClass is not exactly "user".
                String foc = p.getString( "finalObjectClass" );
                if( !"user".equals(foc) ) {
                    it.remove();
                }
            }
            if( users.size() == 1 ) {
                return users.get( 0 );
            }

            // several matches: take the single one whose userPrincipalName equals the login name
            LDAPPerson byUPN = null;
            for( LDAPPerson p : users ) {
                String upn = p.getString( "userPrincipalName" );
                if( upn != null ) {
                    if( upn.equals(user) ) {
                        // Two UPN matches cancel each other, leaving byUPN null so the code falls
                        // through to the error below.
                        if( byUPN != null ) {
                            byUPN = null;
                            break;
                        }
                        byUPN = p;
                    }
                }
            }
            if( byUPN != null ) {
                return byUPN;
            }

            // Zero matches returns null. Several matches without a unique UPN match throw.
            if( !users.isEmpty() ) {
                throw new NamingException( "Search for " + user + " matched " + users.size() + " users!" );
            }

            return null;
        } finally {
            ldap.disconnect();
        }
    }

    public String getRootDN() throws NamingException
    {
        return ldapSession.getRootDN();
    }

    /**
     * The domain, derived from the root DN, e.g. "dc=example,dc=com" gives "example.com".
     *
     * @return domain
     */
    public String getDomain()
    {
        return getDomain( new boolean[1] );
    }

    /**
     * Cached after the first successful computation, including a guessed value, and never
     * recomputed.
     */
    private volatile String domain = null;

    /**
     * If the root DN cannot be read, the domain is guessed from the bound account.
     *
     * @param ok index 0 is set to true if the correct domain is returned (as opposed to guessing.)
     * @return domain
     */
    public String getDomain( boolean[] ok )
    {
        // ok[0] is written only when the domain is computed; on cached calls it keeps whatever the
        // caller passed in.
        if( domain == null ) {
            try {
                domain = LDAPUtil.extractDomain( getRootDN() );
                ok[0] = true;
            } catch( NamingException ne ) {
                ok[0] = false;
                int x  = roleAccount.indexOf( '@' );
                domain = roleAccount.substring( x + 1 );
                log.warn( "ad-client.jar's getDomain() failed - cannot bind.  Guessing domain is [" + domain + "] " + ne );
            }
        }
        return domain;
    }

    @Override
    public void finalize() throws Throwable
    {
        // Runs at garbage collection; disconnect() does nothing if the session was already nulled.
        disconnect();
        super.finalize();
    }



    public static void main( String args[] ) throws Exception
    {
        // Only the fifth argument, the object type, is optional; it defaults to "user".
        if( args.length < 4 ) {
            System.out.println( "Usage:  [ldaps://server] [login@domain.com] [pass] [user-to-query] [user|group|computer|software|printQueue|container|everything]" );
            System.exit( 1 );
        }

        String url   = args[0].trim();
        String login = args[1].trim();
        String pass  = args[2];
        String lookup = args[3];

        String objectToLookup = "user";
        if( args.length > 4 ) {
            objectToLookup = args[4].trim().toLowerCase();
        }


        int x = url.indexOf( ':', 6 );
        if( x >= 0 ) {
            url = url.substring( 0, x );
        } else {
            if( url.endsWith("/" ) ) {
                url = url.substring( 0, url.length()-1 );
            }
        }

        LDAP ldap = new LDAP();
        // Locale.ENGLISH keeps the upper-casing independent of the default locale.
        String URL = url.toUpperCase( Locale.ENGLISH );
        if( URL.contains("LDAPS:") ) {
            // Standard ports: 636 and 3269 for LDAPS and Global Catalog over SSL, 389 and 3268
            // without SSL.
            ldap.bind( login, pass, url + ":636", url + ":3269", LDAP.WINDOWS_LDAP );
        } else {
            ldap.bind( login, pass, url + ":389", url + ":3268", LDAP.WINDOWS_LDAP );
        }
        System.out.println( "RootDN=[" + ldap.getRootDN() + "]  Domain=[" + ldap.getDomain() + "]" );


        List nodes;
        // Any value not matched below is passed to findObjects() as a raw objectCategory.
        if( "user".equalsIgnoreCase(objectToLookup) ) {
            nodes = ldap.findUsers( lookup );
        } else if( "group".equalsIgnoreCase(objectToLookup) ) {
            nodes = ldap.findGroups( lookup );
        } else if( "computer".equalsIgnoreCase(objectToLookup) ) {
            nodes = ldap.findComputers( lookup );
        } else if( "printQueue".equalsIgnoreCase(objectToLookup) ) {
            nodes = ldap.findPrinters( lookup );
        } else if( "container".equalsIgnoreCase(objectToLookup) ) {
            nodes = ldap.findContainers( lookup );
        } else if( "physicalLocation".equalsIgnoreCase(objectToLookup) ) {
            nodes = ldap.findLocations( lookup );
        } else if( "software".equalsIgnoreCase(objectToLookup) ) {
            nodes = ldap.findSoftware( lookup );
        } else if( "everything".equalsIgnoreCase(objectToLookup) ) {
            nodes = ldap.findAnything( lookup );
        } else {
            nodes = ldap.findObjects( objectToLookup, lookup );
        }

        if( null == nodes ) {
            System.out.println( "Matched 0 records: " + lookup );
        } else {
            for( LDAPNode node : (List<LDAPNode>)nodes ) {
                Set<String> keys = node.getAttributeNames();
                for( String s : keys ) {
                    System.out.println( Pad.right(s,30) + node.getString(s) );
                }

                // Members known only by DN are listed as well, since only DNs are printed.
                if( node instanceof LDAPGroup ) {
                    LDAPGroup group = (LDAPGroup)node;
                    System.out.println( "----------member----------" );
                    for( String s : group.getMemberDNs() ) {
                        System.out.println( s );
                    }
                    System.out.println( "--------------------------" );
                }

                // memberOf?
                Map<String,LDAPNode> groups = node.getGroups();
                if( groups != null && !groups.isEmpty() ) {
                    System.out.println( "---------memberOf---------" );
                    for( String s : groups.keySet() ) {
                        System.out.println( s );
                    }
                    System.out.println( "--------------------------" );
                }
                System.out.println();
                System.out.println();
            }
        }
    }

    /**
     * @param prop  "samAccountName", "title", "company", etc.
     */
    private void edit( LDAPNode node, String prop, String value ) throws NamingException
    {
        ldapSession.editSingleAttribute( node, prop, value );
    }

    /**
     * @param s    "*bar*" or "barfoo" or "CN"
     * @return "*" when s is null or "".  Else s, trimmed.
     */
    private static String trimToStar( String s )
    {
        s = ( s != null ) ? s.trim() : "";
        return ( "".equals(s) ) ? "*" : s;
    }

    public boolean isPrimary()
    {
        return isPrimary;
    }

    public void setPrimary( boolean b )
    {
        isPrimary = b;
    }

    @Override
    public String toString()
    {
        // The password is never stored, so it cannot appear in this output.
        if( roleAccount != null ) {
            return "{LDAP=" + ldapURL + " GC=" + gcURL + " ACCOUNT=" + roleAccount + '}';
        }
        return "{LDAP=" + ldapURL + " GC=" + gcURL + '}';
    }
}
