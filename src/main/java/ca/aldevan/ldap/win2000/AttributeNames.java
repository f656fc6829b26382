/*
 * Names directory attributes as public string constants. When the class loads, it collects the
 * distinct values of all of them by reflection into the sorted LOOKUP_ATTRIBUTES array, minus two
 * names removed by hand. Adding a public static final String constant therefore also adds its
 * value to that array, unless it is removed in the static block. The constant strings are set
 * before the static block runs, so the reflection sees their values. DBResultsHandler and Add use
 * some constants directly as column names and attribute IDs.
 */
package ca.aldevan.ldap.win2000;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.TreeSet;

public class AttributeNames
{
   /**
    * Each public static final String below is read by the static block, so its value must be an
    * attribute name wanted in LOOKUP_ATTRIBUTES or be removed there.
    */
   public static final String ACCOUNT_EXPIRES               = "accountExpires"; 
   public static final String ADMIN_DESCRIPTION             = "adminDescription";
   public static final String ADMIN_DISPLAY_NAME            = "adminDisplayName";
   public static final String APPLICATION_NAME              = "applicationName";
   public static final String ASSET_NUMBER                  = "assetNumber";
   public static final String ASSISTANT                     = "assistant";
   public static final String BIRTH_LOCATION                = "birthLocation";
   public static final String C                             = "c";
   public static final String CN                            = "cn";
   public static final String CO                            = "co";
   public static final String COMMENT                       = "comment";
   public static final String COMPANY                       = "company";
   public static final String CONTACT_NAME                  = "contactName";
   public static final String COUNTRY_CODE                  = "countryCode";
   public static final String DC                            = "dc";
   public static final String DEPARTMENT                    = "department";
   /**
    * Add.addPerson stores the person's team under this name.
    */
   public static final String DESCRIPTION                   = "description";
   public static final String DIRECT_REPORTS                = "directReports";
   public static final String DISPLAY_NAME                  = "displayName";
   public static final String DISTINGUISHED_NAME            = "distinguishedName";
   public static final String DIVISION                      = "division";
   public static final String DN                            = "dn";
   public static final String DNS_HOST_NAME                 = "dNSHostName";
   public static final String DNS_PROPERTY                  = "dNSProperty";
   public static final String DNS_RECORD                    = "dnsRecord";
   public static final String DNS_TOMBSTONED                = "dNSTombstoned";
   public static final String DRIVER_NAME                   = "driverName";
   public static final String EMPLOYEE_ID                   = "employeeID";
   public static final String EMPLOYEE_NUMBER               = "employeeNumber";
   public static final String EMPLOYEE_TYPE                 = "employeeType";
   /**
    * DBResultsHandler matches this against column names ignoring case and writes 1 when an object
    * has no value for it.
    */
   public static final String ENABLED                       = "enabled";
   public static final String FACSIMILE_TELEPHONE_NUMBER    = "facsimileTelephoneNumber";
   /**
    * Add.addPerson joins givenName, initials and sn, in that order, to form cn, name and
    * displayName.
    */
   public static final String GIVEN_NAME                    = "givenName";
   /**
    * Add.addGroup sets this to the string 2 on new groups.
    */
   public static final String GROUP_TYPE                    = "groupType";
   public static final String HOME_PHONE                    = "homePhone";
   public static final String HOME_POSTAL_ADDRESS           = "homePostalAddress";
   public static final String INFO                          = "info";
   public static final String INITIALS                      = "initials";
   public static final String INSTANCE_TYPE                 = "instanceType";
   public static final String IP_PHONE                      = "ipPhone";
   public static final String KEYWORDS                      = "keywords";
   public static final String L                             = "l";
   public static final String LAST_LOGOFF                   = "lastLogoff";
   public static final String LAST_LOGON                    = "lastLogon";
   public static final String LAST_LOGON_TIMESTAMP          = "lastLogonTimestamp";
   public static final String LOCATION                      = "location";
   public static final String LOCKOUT_DURATION              = "lockoutDuration";
   public static final String LOCKOUT_THRESHOLD             = "lockoutThreshold";
   public static final String LOCKOUT_TIME                  = "lockoutTime";
   public static final String LOGON_COUNT                   = "logonCount";
   public static final String MACHINE_ARCHITECTURE          = "machineArchitecture";
   public static final String MACHINE_ROLE                  = "machineRole";
   public static final String MAIL                          = "mail";
   public static final String MAIL_ADDRESS                  = "mailAddress";
   public static final String MANAGED_BY                    = "managedBy";
   public static final String MANAGED_OBJECTS               = "managedObjects";
   public static final String MANAGER                       = "manager";
   public static final String MAX_PWD_AGE                   = "maxPwdAge";
   public static final String MEETING_DESCRIPTION           = "meetingDescription";
   public static final String MEMBER                        = "member";
   /**
    * Kept as a constant but removed from LOOKUP_ATTRIBUTES by the static block.
    */
   public static final String MEMBER_OF                     = "memberOf";
   public static final String MIDDLE_NAME                   = "middleName";
   public static final String MIN_PWD_AGE                   = "minPwdAge";
   public static final String MIN_PWD_LENGTH                = "minPwdLength";
   public static final String MOBILE                        = "mobile";
   public static final String MODIFY_TIME_STAMP             = "modifyTimeStamp";
   public static final String MONIKER                       = "moniker";
   public static final String MONIKER_DISPLAY_NAME          = "monikerDisplayName";
   /**
    * Add writes the derived cn here for people and the fixed names for groups and OUs.
    */
   public static final String NAME                          = "name";
   public static final String NETWORK_ADDRESS               = "networkAddress";
   public static final String NOTES                         = "notes";
   public static final String O                             = "o";
   public static final String OBJECT_CATEGORY               = "objectCategory";
   /**
    * addGroup uses this constant, while addPerson and addOU pass the same text as a literal.
    */
   public static final String OBJECT_CLASS                  = "objectClass";
   /**
    * The SQL in DBResultsHandler selects a column with this same name from tables u, h and g.
    */
   public static final String OBJECT_GUID                   = "objectGUID";
   public static final String OBJECT_SID                    = "objectSid"; 
   public static final String OPERATING_SYSTEM              = "operatingSystem";
   public static final String OPERATING_SYSTEM_HOTFIX       = "operatingSystemHotfix";
   public static final String OPERATING_SYSTEM_SERVICE_PACK = "operatingSystemServicePack";
   public static final String OPERATING_SYSTEM_VERSION      = "operatingSystemVersion";
   public static final String OTHER_FACSIMILE_TELEPHONE_NUMBER = "otherFacsimileTelephoneNumber";
   public static final String OTHER_HOME_PHONE              = "otherHomePhone";
   public static final String OTHER_IP_PHONE                = "otherIpPhone";
   public static final String OTHER_MOBILE                  = "otherMobile";
   public static final String OTHER_PAGER                   = "otherPager";
   public static final String OTHER_TELEPHONE               = "otherTelephone";
   /**
    * Add.addOU sets this to the same value as the OU's RDN.
    */
   public static final String OU                            = "ou";
   public static final String OWNER                         = "owner";
   public static final String PACKAGE_NAME                  = "packageName";
   public static final String PAGER                         = "pager";
   public static final String PERSONAL_TITLE                = "personalTitle";
   public static final String PHYSICAL_DELIVERY_OFFICE_NAME = "physicalDeliveryOfficeName";
   public static final String PHYSICAL_LOCATION_OBJECT      = "physicalLocationObject";
   public static final String PORT_NAME                     = "portName";
   public static final String POSTAL_ADDRESS                = "postalAddress";
   public static final String POSTAL_CODE                   = "postalCode";
   public static final String POST_OFFICE_BOX               = "postOfficeBox";
   /**
    * This and PRIMARY_GROUP_ID hold the same text; the TreeSet in the static block keeps one copy,
    * so it appears once in LOOKUP_ATTRIBUTES.
    */
   public static final String PRIMARY_GROUPID               = "primaryGroupID";
   public static final String PRIMARY_GROUP_ID              = "primaryGroupID";
   public static final String PRINTER_NAME                  = "printerName";
   /**
    * This and the color, duplex and stapling names make up DBResultsHandler's BOOLEAN_NAMES, whose
    * true or false text becomes 1 or 0.
    */
   public static final String PRINT_COLLATE                 = "printCollate";
   public static final String PRINT_COLOR                   = "printColor";
   public static final String PRINT_DUPLEX_SUPPORTED        = "printDuplexSupported";
   public static final String PRINT_MAX_RESOLUTION_SUPPORTED = "printMaxResolutionSupported";
   public static final String PRINT_MEMORY                  = "printMemory";
   public static final String PRINT_OWNER                   = "printOwner";
   public static final String PRINT_PAGES_PER_MINUTE        = "printPagesPerMinute";
   public static final String PRINT_SHARE_NAME              = "printShareName";
   public static final String PRINT_STAPLING_SUPPORTED      = "printStaplingSupported";
   public static final String PROXY_ADDRESSES               = "proxyAddresses";
   public static final String PUBLIC_DELEGATES              = "publicDelegates";
   public static final String PWD_LAST_SET                  = "pwdLastSet";
   /**
    * Add sets this for users and groups but not for contacts.
    */
   public static final String SAM_ACCOUNT_NAME              = "sAMAccountName";
   public static final String SAM_ACCOUNT_TYPE              = "sAMAccountType";
   public static final String SERIAL_NUMBER                 = "serialNumber";
   public static final String SERVER_NAME                   = "serverName";
   public static final String SERVER_REFERENCE              = "serverReference";
   public static final String SERVICE_BINDING_INFORMATION   = "serviceBindingInformation";
   public static final String SERVICE_CLASS_NAME            = "serviceClassName";
   public static final String SERVICE_DNS_NAME              = "serviceDNSName";
   public static final String SERVICE_PRINCIPAL_NAME        = "servicePrincipalName";
   public static final String SN                            = "sn";
   public static final String ST                            = "st";
   public static final String STREET                        = "street";
   public static final String STREET_ADDRESS                = "streetAddress";
   public static final String TELEPHONE_NUMBER              = "telephoneNumber";
   public static final String THUMBNAIL_LOGO                = "thumbnailLogo";
   public static final String THUMBNAIL_PHOTO               = "thumbnailPhoto";
   public static final String TITLE                         = "title";
   public static final String UNC_NAME                      = "uNCName";
   public static final String URL                           = "url";
   public static final String USER_ACCOUNT_CONTROL          = "userAccountControl";
   /**
    * Removed from LOOKUP_ATTRIBUTES by the static block, like MEMBER_OF.
    */
   public static final String USER_CERTIFICATE              = "userCertificate";
   public static final String USER_PRINCIPAL_NAME           = "userPrincipalName";
   /**
    * DBResultsHandler parses this column's text as a long to track the highest value it has
    * written.
    */
   public static final String USN_CHANGED                   = "uSNChanged";
   public static final String USN_CREATED                   = "uSNCreated";
   public static final String VENDOR                        = "vendor";
   public static final String VERSION_NUMBER                = "versionNumber";
   public static final String VERSION_NUMBER_HI             = "versionNumberHi";
   public static final String VERSION_NUMBER_LO             = "versionNumberLo";
   public static final String WHEN_CHANGED                  = "whenChanged";
   public static final String WHEN_CREATED                  = "whenCreated";
   public static final String WWW_HOME_PAGE                 = "wWWHomePage";

   /**
    * Private, so the static block's public-field filter skips it; it and LOOKUP_ATTRIBUTES refer
    * to the same array.
    */
   private static final String[] attrs;
   
   /**
    * Sorted by String.compareTo, so uppercase letters come before lowercase ones at the same
    * position: dNSHostName sorts before dc, and dn before dnsRecord.
    */
   public static final String[] LOOKUP_ATTRIBUTES;

   static 
   {
      // getDeclaredFields returns this class's own fields in no guaranteed order, which the
      // TreeSet sorting makes irrelevant.
      Field [] fields = AttributeNames.class.getDeclaredFields();
      // A TreeSet both drops duplicate values and sorts them.
      TreeSet<String> attributes = new TreeSet<String>();
      for (Field f : fields) 
      {
         int m = f.getModifiers();
         // Requiring all three modifiers leaves out the private attrs field.
         if (   Modifier.isFinal ( m )
             && Modifier.isStatic( m )
             && Modifier.isPublic( m ))
         {
            try 
            {
               // A null receiver works because every field reaching this call is static.
               Object val = f.get( null );
               // LOOKUP_ATTRIBUTES passes the modifier test but is skipped here, being unassigned
               // until the end of this block and not a String.
               if (val != null && (val instanceof String)) 
               {
                  attributes.add( (String)val );
               }
            } 
            catch (IllegalAccessException iae) 
            {
               // Public fields of this class are accessible, so this is not expected; if raised,
               // the RuntimeException makes class initialization fail with
               // ExceptionInInitializerError.
               throw new RuntimeException( iae );
            }
         }
      }
      
      // Leave out attributes that are not looked up.
      attributes.remove( USER_CERTIFICATE );
      // Removal happens after collection, so a removed name stays out even if several constants
      // hold it.
      attributes.remove( MEMBER_OF        );
      
      // The array is sized from the set after removals, so toArray fills it exactly with no
      // trailing nulls.
      String[] ar = new String[ attributes.size() ];
      attributes.toArray( ar );
      attrs = ar;
      LOOKUP_ATTRIBUTES = attrs;
   }
}
