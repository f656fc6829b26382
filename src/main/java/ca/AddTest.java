/*
 * Connects to a directory over LDAPS with a simple bind and creates entries in it. main fills a
 * JNDI environment, opens an InitialLdapContext and hands that context to Add, which adds one
 * LDAPPerson twice, first under an OU and then under the domain root, before printing both DNs.
 * addUser, addGroup and addOU build attribute sets by hand and call createSubcontext directly.
 * They are not called from main, and addOU must run before the other two because their DNs sit
 * under the OU it creates.
 */
package ca;

import ca.aldevan.ldap.LDAPPerson;
import ca.aldevan.ldap.win2000.Add;

import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.ssl.LDAPSocket;

public class AddTest
{
    public static void main( String[] args ) throws Exception
    {
        Properties env = new Properties();

        env.put( "java.naming.security.principal",       "Administrator@corp.example" );
        env.put( "java.naming.security.credentials",     "password" );
        env.put( "java.naming.factory.initial",          "com.sun.jndi.ldap.LdapCtxFactory" );
        env.put( "java.naming.provider.url",             "ldaps://corp.example" );
        env.put( "java.naming.security.authentication",  "simple" );  // "none", or "simple"
        env.put( "java.naming.referral",                 "follow" );  // "ignore", or "follow"


        // JNDI's LDAP provider creates its sockets through the class named here, so the TLS
        // connection is opened by LDAPSocket instead of the default socket factory.
        env.put( "java.naming.ldap.factory.socket",      LDAPSocket.class.getName() );
        env.put( "java.naming.security.protocol",        "ssl" );

        // Creating the context performs the bind, so bad credentials or an unreachable server
        // throw here, and because main declares Exception the program ends before any add.
        LdapContext ctx = new InitialLdapContext( env, null );

        Add w = new Add( ctx );
        LDAPPerson p = new LDAPPerson();
        p.setParentDN( "OU=YYY,OU=BBB,DC=corp,DC=example" );
        p.set( "givenName",       "花子" );
        p.set( "middleName",      "Kate Bar Foo" );
        p.set( "initials",        "K. B. F." );
        p.set( "sn",              "増谷" );
        p.set( "sAMAccountName",  "花子" );
        p.setTeam( "増谷花子" );

        // Each add has its own catch, so if the first fails, for example because the entry already
        // exists, the error is printed and the second add still runs.
        try {
            w.addPerson( p, false );
        } catch( NamingException ne ) {
            ne.printStackTrace();
        }
        // The DN is read before setParentDN changes the parent, so dn1 is taken while the first
        // parent is still set.
        String dn1 = p.getDN();

        p.setParentDN( "DC=corp,DC=example" );
        try {
            w.addPerson( p, true );
        } catch( NamingException ne ) {
            ne.printStackTrace();
        }
        String dn2 = p.getDN();

        System.out.println( "Created:" );
        System.out.println( dn1 );
        System.out.println( dn2 );
    }



    public static void addUser( LdapContext ctx ) throws NamingException
    {
        Attributes  newEmp   = new BasicAttributes();

        // objectClass is a single multi-valued attribute that holds the whole class chain, so all
        // four values go in with one put.
        Attribute   objClass = new BasicAttribute( "objectClass" );
        objClass.add( "top" );
        objClass.add( "person" );
        objClass.add( "organizationalPerson" );
        objClass.add( "user" );

        String givenName = "Marie";
        String sn        = "Antoinette";
        // cn, name and displayName all share this value, and the DN below begins with CN= and this
        // value, so the RDN matches the cn attribute.
        String cn        = givenName + " " + sn;
        newEmp.put( objClass );
        newEmp.put( new BasicAttribute( "sAMAccountName",    "hrh" ) );
        newEmp.put( new BasicAttribute( "cn",                cn ) );
        newEmp.put( new BasicAttribute( "name",              cn ) );
        newEmp.put( new BasicAttribute( "displayName",       cn ) );
        newEmp.put( new BasicAttribute( "givenName",         givenName ) );
        newEmp.put( new BasicAttribute( "sn",                sn ) );
        newEmp.put( new BasicAttribute( "department",        "Executive" ) );
        newEmp.put( new BasicAttribute( "mail",              "hrh@company.example" ) );

        // The parent OU is the one addOU creates, and createSubcontext throws NamingException if
        // that OU is missing or this DN already exists.
        String dn = "CN=" + cn + ",OU=company.example OU,DC=corp,DC=example";
        ctx.createSubcontext( dn, newEmp );
    }

    public static void addGroup( LdapContext ctx ) throws NamingException
    {
        String name      = "Little Group";

        Attributes  newGroup   = new BasicAttributes();

        Attribute   objClass = new BasicAttribute( "objectClass" );
        objClass.add( "top" );
        objClass.add( "group" );

        newGroup.put( objClass );
        newGroup.put( new BasicAttribute( "sAMAccountName",    name ) );
        newGroup.put( new BasicAttribute( "cn",                name ) );
        newGroup.put( new BasicAttribute( "name",              name ) );
        newGroup.put( new BasicAttribute( "groupType",         "2" ) );


        String dn = "CN=" + name + ",OU=company.example OU,DC=corp,DC=example";
        ctx.createSubcontext( dn, newGroup );
    }

    public static void addOU( LdapContext ctx ) throws NamingException
    {
        Attributes  newOU    = new BasicAttributes();

        Attribute   objClass = new BasicAttribute( "objectClass" );
        objClass.add( "top" );
        objClass.add( "organizationalUnit" );

        newOU.put( objClass );
        newOU.put( new BasicAttribute( "ou",   "company.example OU" ) );
        newOU.put( new BasicAttribute( "name", "company.example OU" ) );

        String dn = "OU=company.example OU,DC=corp,DC=example";
        ctx.createSubcontext( dn, newOU );
    }
}
