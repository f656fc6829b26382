/*
 * Creates, edits and deletes directory entries through the LdapContext given to the constructor,
 * which every method uses. addPerson builds a user or contact from an LDAPPerson, derives cn from
 * its name parts, and stores the resulting DN back on it before creating the entry. editAttribute
 * sets one attribute, and delete removes an entry by DN. addOU and addGroup create fixed sample
 * entries, the group inside that OU, so addOU must run first.
 */
package ca.aldevan.ldap.win2000;

import ca.aldevan.ldap.LDAPNode;
import ca.aldevan.ldap.LDAPPerson;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

public class Add
{
   private LdapContext ctx;
   
   public Add( LdapContext ctx )
   {
      this.ctx = ctx;
   }
   
   /**
    * Uses REPLACE when n already has key and ADD otherwise; either way value ends up on the entry,
    * and REPLACE drops any other existing values of key.
    */
   public void editAttribute( LDAPNode n, String key, String value ) throws NamingException
   {
      int modOp = DirContext.REPLACE_ATTRIBUTE;
      if (!n.has( key ))
      {
         modOp = DirContext.ADD_ATTRIBUTE;
      }
      Attributes attributes = new BasicAttributes();
      attributes.put( key, value );
      ctx.modifyAttributes( n.getDN(), modOp, attributes );
   }
   
   /**
    * Creates a new person record (a user or a contact) in the directory.
    */
   public void addPerson( LDAPPerson p, boolean isContact ) throws NamingException
   {
      Attributes newEmp = new BasicAttributes();

      // Users and contacts share top, person and organizationalPerson and differ only in the last
      // class.
      Attribute objClass = new BasicAttribute( "objectClass" );
      objClass.add( "top" );
      objClass.add( "person" );
      objClass.add( "organizationalPerson" );
      if (isContact) 
      {
         objClass.add( "contact" );
      }
      else 
      {
         objClass.add( "user" );
      }
      newEmp.put( objClass );
      
      // Only users get sAMAccountName; contacts are created without it.
      if (!isContact) 
      {
         newEmp.put( new BasicAttribute( AttributeNames.SAM_ACCOUNT_NAME, p.get( AttributeNames.SAM_ACCOUNT_NAME ) ) );
      }
      
      String givenName  = p.getString( AttributeNames.GIVEN_NAME );
      String sn         = p.getString( AttributeNames.SN );
      String initials   = p.getString( AttributeNames.INITIALS );
      
      // cn joins the present name parts with single spaces: given Ann, no initials and sn Lee give
      // Ann Lee. It also becomes name and displayName, and when all three parts are missing these
      // three attributes are left out.
      StringBuilder buf = new StringBuilder();
      if (givenName != null) { buf.append( givenName ); buf.append( ' ' ); }
      if (initials  != null) { buf.append( initials  ); buf.append( ' ' ); }
      if (sn        != null) { buf.append( sn ); }
      String cn = buf.toString().trim();
      if (!"".equals( cn ))
      {
         newEmp.put( new BasicAttribute( AttributeNames.CN          , cn ) );
         newEmp.put( new BasicAttribute( AttributeNames.NAME        , cn ) );
         newEmp.put( new BasicAttribute( AttributeNames.DISPLAY_NAME, cn ) );
      }
      
      if (givenName != null)
      {
         newEmp.put( new BasicAttribute( AttributeNames.GIVEN_NAME, givenName ) );
      }
      if (p.get( AttributeNames.MIDDLE_NAME ) != null) 
      {
         newEmp.put( new BasicAttribute( AttributeNames.MIDDLE_NAME, p.get( AttributeNames.MIDDLE_NAME ) ) );
      }
      
      if (sn != null)
      {
         newEmp.put( new BasicAttribute( AttributeNames.SN, sn ) );
      }

      if (p.getMail() != null) 
      {
         newEmp.put( new BasicAttribute( AttributeNames.MAIL, p.getMail() ) );
      }
      
      // The team value is stored as description.
      if (p.getTeam() != null) 
      {
         newEmp.put( new BasicAttribute( AttributeNames.DESCRIPTION, p.getTeam() ) );
      }

      // cn is escaped in the DN, so a name may hold DN separator characters such as ','.
      String dn = "CN="+Rdn.escapeValue(cn)+","+p.getParentDN();
      // p takes the new DN before the entry is created, so it keeps it even if createSubcontext
      // throws.
      p.setDN( dn );
      
      ctx.createSubcontext( dn, newEmp );
   }
   
   /**
    * Creates a new group with a fixed name in the directory.
    */
   public void addGroup() throws NamingException
   {
      // The fixed name serves as sAMAccountName, cn and name; it holds no DN special characters,
      // so the DN is built without escaping.
      String name = "Little Group"; 
      
      Attributes newGroup = new BasicAttributes();

      Attribute objClass = new BasicAttribute( AttributeNames.OBJECT_CLASS );
      objClass.add( "top" );
      objClass.add( "group" );
      newGroup.put( objClass );
      
      newGroup.put( new BasicAttribute( AttributeNames.SAM_ACCOUNT_NAME, name ) );
      newGroup.put( new BasicAttribute( AttributeNames.CN              , name ) );
      newGroup.put( new BasicAttribute( AttributeNames.NAME            , name ) );

      newGroup.put( new BasicAttribute( AttributeNames.GROUP_TYPE      , "2"     ) ); // "2" == Global
      
      // A directory entry can only be created under an existing parent, so this call fails until
      // the OU from addOU exists.
      String dn = "CN="+name+","+"OU=Sample OU,DC=sample,DC=example";
      
      ctx.createSubcontext( dn, newGroup );
   }
   
   /** 
    * Creates an empty organizational unit with a fixed name
    * in the directory.
    */
   public void addOU() throws NamingException
   {
      Attributes newOU = new BasicAttributes();

      Attribute objClass = new BasicAttribute( "objectClass" );
      objClass.add( "top" );
      objClass.add( "organizationalUnit" );
      newOU.put( objClass );
      
      // ou and name repeat the RDN value used in the DN below.
      newOU.put( new BasicAttribute( AttributeNames.OU                 , "Sample OU" ) );
      newOU.put( new BasicAttribute( AttributeNames.NAME               , "Sample OU" ) );
      
      // The DC components name the AD domain root the OU is created under.
      
      String dn = "OU=Sample OU,DC=sample,DC=example"; 

      ctx.createSubcontext( dn, newOU );
   }

   /** Deletes an AD object. */
   public void delete( String dn ) throws NamingException
   {
      // The directory server refuses to delete an entry that still has children.
      ctx.destroySubcontext( dn );
   }
}
