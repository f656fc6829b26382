/*
 * A node for organizational units, containers and domains that adds nothing to LDAPNode.
 * LDAP.search builds one for each container-category result, so callers can test the type.
 */
package ca.aldevan.ldap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

public class LDAPContainer extends LDAPNode
{
    public LDAPContainer()
    {
    }

    public LDAPContainer( ResultSet rs ) throws SQLException
    {
        super( rs );
    }

    public LDAPContainer( Map<String,Collection<Object>> rs )
    {
        super( rs );
    }

}
