/*
 * Takes the LDAP facade through a bind, a user search, group checks, a login, a group search and a
 * lookup by DN, then prints each attribute of the looked-up node.
 */
package ca;

import ca.aldevan.ldap.LDAP;
import ca.aldevan.ldap.LDAPNode;
import ca.aldevan.ldap.LDAPPerson;

import java.util.List;
import java.util.Set;

public class DNS
{
    public static void main( String[] args ) throws Exception
    {
        LDAP ldap = new LDAP();
        ldap.bind( "account@domain.com", "password", "ldaps://ad.domain.com:636", "ldaps://ad.domain.com:3269", LDAP.WINDOWS_LDAP );

        List<LDAPPerson> userResults = ldap.findUsers( "wgretzky" );
        // get(0) throws IndexOutOfBoundsException when the search matches no one.
        LDAPPerson       p           = userResults.get( 0 );
        p.getGroups();
        p.isMemberOf( "CN=Group,DC=domain,DC=com" );

        // The results of login and findGroups are discarded, so these two calls only exercise the
        // session.
        ldap.login( "dr_evil@domain.com", "password" );
        ldap.findGroups( "Manage*" );
        LDAPNode node = ldap.lookup( "CN=Group,DC=domain,DC=com" );

        // print every attribute of the looked-up node
        Set<String> attributeNames = node.getAttributeNames();
        for( String s : attributeNames ) {
            System.out.println( s + "\t" + node.get(s) );
        }

    }
}
