/*
 * Declares the operations on a directory connection: disconnect and reconnect, reading the root
 * DN, fetching one node by DN, and bulk downloads of attribute maps shaped like LDAPNode's map
 * constructor input. It also declares a deep fetch over earlier results and reading or editing a
 * single attribute.
 */
package ca.aldevan.ldap;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/* a directory session */
public interface LDAPSession {

    void disconnect() throws NamingException;

    void reconnect() throws NamingException;

    String getRootDN() throws NamingException;

    LDAPNode get(String dn) throws NamingException, SQLException ;

    List<Map<String, Collection<Object>>> download(ResultsHandler handler, String filter, long uSNChanged) throws NamingException, SQLException;

    List<Map<String, Collection<Object>>> deepFetch(List<Map<String, Collection<Object>>> results, ResultsHandler handler) throws NamingException, SQLException;

    Object[] getSingleAttribute(ResultsHandler handler, String dn, byte[] guid, String attribute) throws NamingException, SQLException;

    void editSingleAttribute(LDAPNode node, String attribute, String value) throws NamingException;
}
