/*
 * Callback for LDAP query output. One method takes a batch of attribute maps; the other takes one
 * attribute's values for an entry's DN and objectGUID.
 */
package ca.aldevan.ldap;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

public interface ResultsHandler
{
    void handle(List<Map<String,Collection<Object>>> results, boolean multiValuedAttributesMayExist) throws NamingException, SQLException;
    void handle(String dn, String attName, byte[] objectGUID, List<Object> values) throws NamingException, SQLException;
}
