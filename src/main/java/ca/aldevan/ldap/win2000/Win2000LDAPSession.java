package ca.aldevan.ldap.win2000;

import ca.aldevan.ldap.LDAPNode;
import ca.aldevan.ldap.LDAPSession;
import ca.aldevan.ldap.ResultsHandler;
import ca.aldevan.util.LDAPUtil;
import ca.aldevan.util.Numbers;
import ca.aldevan.util.Throwables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.ssl.LDAPSocket;
import org.apache.log4j.Logger;

public class Win2000LDAPSession implements LDAPSession {
    private static final Logger log = Logger.getLogger(Win2000LDAPSession.class);

    private final String user;
    private final String pwd;

    private final String ldapURL;
    private final String gcURL;

    private final boolean lookupMemberOf;

    private String ldapRootDN;
    private String ldapDomain;

    private LdapContext ldapContext;
    private LdapContext gcContext;



    /**
     * Creates <code>LDAPSession</code> with the specified LDAP (and globalcatelog) server information.  Each instance
     * creates/uses one or both of an LDAP connection or a connection to a Global-Catalog server.  This class can also
     * use global-catalog servers first and then try to do single-attribute lookups using the corresponding LDAP
     * server.  This occurs transparently if connected to a first-level mirror of the global catalog (i.e. the mirror
     * is also running LDAP).
     *
     * @param user the username for connecting
     * @param pwd the password for connecting
     * @param ldapURL the URL for connecting to the LDAP server; i.e. ldaps://127.1.2.3 or ldaps://some.ldap.server:636.
     *   This parameter is optional but at least one of it or <code>gcURL</code> must be specified.
     * @param gcURL the URL for the global catalog server.  This parameter is optional but at least one of it or
     *   <code>ldapURL</code> must be specified.
     * @param lookupMemberOf true if per-user lookups should be performed for all the users members to resolve the
     *   nested group membership.  false otherwise.
     */
    public Win2000LDAPSession(String user, String pwd, String ldapURL, String gcURL, boolean lookupMemberOf) {
        this.user = user;
        this.pwd = pwd;
        this.ldapURL = ldapURL;
        this.gcURL = gcURL;
        this.lookupMemberOf = lookupMemberOf;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void reconnect() throws NamingException {
        disconnect();
        connect();
    }



    public synchronized void connectIfNecessary() throws NamingException {
        if (! isConnected()) connect();
    }


    public synchronized void connect() throws NamingException {
        if (gcContext != null || ldapContext != null) return;

        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.REFERRAL, "follow");

        // For SSL:
        env.put("java.naming.ldap.factory.socket", LDAPSocket.class.getName());
        env.put(Context.SECURITY_PROTOCOL, "ssl");

        // Take this list of attributes that are binary.  You can then taken the long byte[] and hex encode it to
        // pass it into filters like: (objectGUID=\2EFA7FE70944CA458F4EFB427D9BEB0C)
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid dnsRecord");

        // Start by creating a LDAPSocket that uses the default trust material.
        LDAPSocket sock = LDAPSocket.getInstance();
        // Verify the host name, but skip the CRL and expiry checks.
        sock.setCheckHostname(true);
        sock.setCheckCRL(false);
        sock.setCheckExpiry(false);
        // Last part of the puzzle.  When we connect to LDAP we are going to get various DNS names via referral
        // chasing / etc that didn't match what we used in the initial connection string.  So for this we map each
        // parent domain of the configured host back to that host so that the LDAPSocket can find the SSL certificate.
        Map<String, String> dnsOverride = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String host = extractHost(gcURL, ldapURL);
        String h = host != null ? host.trim() : "";
        int x = h.indexOf('.');
        while (!"".equals(h) && x >= 0 && h.length() > x + 1) {
            h = h.substring(x + 1);
            x = h.indexOf('.');
            dnsOverride.put(h, host);
        }
        sock.setDnsOverride(dnsOverride);


        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, pwd);

        log.info("Connecting to: " + ldapURL + " / " + gcURL);



        if (ldapURL != null) {
            Properties ldapEnv = new Properties();
            ldapEnv.putAll(env);

            String upperURL = ldapURL.toUpperCase(Locale.ENGLISH);
            if (upperURL.indexOf("LDAPS:/") < 0) {
                ldapEnv.remove(Context.SECURITY_PROTOCOL);
                ldapEnv.remove("java.naming.ldap.factory.socket");
            }
            ldapEnv.put(Context.PROVIDER_URL, ldapURL);

            ldapContext = new InitialLdapContext(ldapEnv, null);


            try {
                Attributes attrs = ldapContext.getAttributes("");
                ldapRootDN = (String) attrs.get("rootDomainNamingContext").get(0);
                ldapRootDN = ldapRootDN != null ? ldapRootDN.trim() : null;
                ldapDomain = LDAPUtil.extractDomain(ldapRootDN);
            } catch (NamingException | RuntimeException e) {
                // Not connected until the root is known, so that the next connect tries again.
                disconnect();
                throw e;
            }
        }



        if (gcURL != null) {
            Properties gcEnv = new Properties();
            gcEnv.putAll(env);

            String upperURL = gcURL.toUpperCase(Locale.ENGLISH);
            if (upperURL.indexOf("LDAPS:/") < 0) {
                gcEnv.remove(Context.SECURITY_PROTOCOL);
                gcEnv.remove("java.naming.ldap.factory.socket");
            }
            gcEnv.put(Context.PROVIDER_URL, gcURL);

            gcContext = new InitialLdapContext(gcEnv, null);
        }



        // Throw an exception if neither are set.
        if (ldapURL == null && gcURL == null) {
            throw new NamingException("At least one of LDAP or Global-Catalog must be specified.");
        }
    }


    private static String extractHost(String url1, String url2) {
        String u = url1 != null ? url1.trim() : "";
        if ("".equals(u)) {
            u = url2 != null ? url2.trim() : "";
        }
        u = u.toLowerCase(Locale.ENGLISH);
        int x = u.indexOf("//");
        if (x >= 0) {
            x = x + 2;
            int y = u.indexOf(':', x + 1);
            int z = u.indexOf('/', x + 1);
            y = Math.min(y >= 0 ? y : z, z >= 0 ? z : y);
            if (y < 0) y = u.length();
            return u.substring(x, y);
        }
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void disconnect() throws NamingException {
        Throwable t = null;

        if (ldapContext != null) {
            try {
                ldapContext.close();
            } catch (Throwable e) {
                t = e;
            }
            ldapContext = null;
        }

        if (gcContext != null) {
            try {
                gcContext.close();
            } catch (Throwable e) {
                if (t == null) { // keep the first failure; it is the one reported
                    t = e;
                }
            }
            gcContext = null;
        }

        if (t != null) {
            // JUST re-throw out the 't' below if it's a RuntimeException - WITHOUT wrapping it
            Throwables.rethrowIfUnchecked(t);
            if (t instanceof NamingException) {
                // The NamingException is a checked exception, so rethrow it as-is.
                throw (NamingException)t;
            } else {
                throw new RuntimeException("impossible situation", t);
            }
        }
    }

    public boolean isConnected() {
        return (ldapContext != null || gcContext != null);
    }


    @Override
    public String getRootDN() throws NamingException {
        connectIfNecessary();
        return ldapRootDN;
    }

    /**
     * Set-up the attribute 'key' of the node to equal/have value 'value'.
     */
    @Override
    public void editSingleAttribute(LDAPNode node, String key, String value) throws NamingException {
        connectIfNecessary();
        Add ldapWrite = new Add(ldapContext);
        ldapWrite.editAttribute(node, key, value);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getSingleAttribute(ResultsHandler rh, String dn, byte[] guid, String attribute) throws NamingException, SQLException {
        connectIfNecessary();
        Read ldapRead = new Read(ldapContext != null ? ldapContext : gcContext, SearchControls.ONELEVEL_SCOPE, 1000, lookupMemberOf);
        List<Object> objs = ldapRead.attribute(dn, guid, attribute, rh);
        if (objs == null || objs.isEmpty()) return null;
        return objs.toArray(new Object[objs.size()]);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public LDAPNode get(String dn) throws NamingException, SQLException {
        connectIfNecessary();
        LdapContext ctx = (gcContext != null) ? gcContext : ldapContext;
        Read ldap = new Read(ctx, SearchControls.ONELEVEL_SCOPE, 1000, lookupMemberOf);
        Map<String, Collection<Object>> node = ldap.node(dn);
        return new LDAPNode(node);
    }



    /**
     * Perform a download from the Global Catalog if allowed.
     *
     * @param rh a <code>ResultsHandler</code> to perform an inline-paging run on all the LDAP nodes found.  If 'rh' is
     *   null, a self-fetch call is made to get all the node-values.
     * @param filter filter search criteria.  Most of the time this can be null to retrieve everything.
     * @param uSNChanged get nodes that have a 'uSNChanged' after this specified value
     *
     * @return a list of attribute maps of the fetched nodes, or null if 'rh' is specified.
     *
     * @throws NamingException on connectivity problems
     * @throws SQLException if the 'rh' throws an SQLException
     */
    @Override
    public List<Map<String, Collection<Object>>> download(ResultsHandler rh, String filter, long uSNChanged) throws NamingException, SQLException {
        connectIfNecessary();
        String rootDN = "";
        Read read;
        if (gcContext != null) {
            // Fastest method is to use the GC
            read = new Read(gcContext, 128, 1000, false);
        } else {
            // Second fastest method is to use the LDAP servers uSNChanged in combination with additional 'get' calls.
            rootDN = ldapRootDN;
            read = new Read(ldapContext, 128, 1000, false);
        }
        List<Map<String, Collection<Object>>> results = read.search(rootDN, filter, uSNChanged, rh);
        List<Map<String, Collection<Object>>> deepResults = null;
        // The code below will auto-fetch attributes only if a result handler is not specified.
        if (rh == null) {
            deepResults = deepFetch(results, rh);
            if (deepResults != null && deepResults.size() == 1) {
                Map<String, Collection<Object>> result = deepResults.get(0);
                String dn = (String) result.get("dn").iterator().next();
                byte[] guid = (byte[]) result.get("objectGUID").iterator().next();
                List<Object> members = read.attribute(dn, guid, "member", rh);
                result.put("member", members);
                List<Object> membersOf = read.attribute(dn, guid, "memberOf", rh);
                result.put("memberOf", membersOf);
            }
        }

        return deepResults;
    }

    /**
     * @throws NamingException on connectivity problems
     * @throws SQLException if the 'rh' throws an SQLException
     */
    @Override
    public List<Map<String, Collection<Object>>> deepFetch(List<Map<String, Collection<Object>>> nodes, ResultsHandler rh) throws NamingException, SQLException {
        // A session with only a Global Catalog reads the nodes from it.
        Read ldapRead = new Read(ldapContext != null ? ldapContext : gcContext, SearchControls.ONELEVEL_SCOPE, 1000, lookupMemberOf);

        // Now perform a get on each one of the records to determine all the group membership results
        final int batchSize = 64;
        List<Map<String, Collection<Object>>> deepValues = new ArrayList<Map<String, Collection<Object>>>(batchSize * 4);
        for (Map<String, Collection<Object>> node : nodes) {

            // dn
            String dn = (String) node.get("dn").iterator().next();

            // uSNLast
            Collection<Object> gcUSNChanged = node.get("uSNChanged");

            // this is the 'deep' data pull we are referring to.
            Map<String, Collection<Object>> deepNode = ldapRead.node(dn);

            if (gcUSNChanged != null) {
                // We DO have a -mirror- that has a uSNChanged.  Replace that one with the latest uSNChanged
                deepNode.put("uSNChanged", gcUSNChanged);
            }

            // (pre-compute) memberOfCount
            Collection<Object> set = deepNode.get("memberOf");
            if (set != null && !set.isEmpty()) {
                deepNode.put("memberOfCount", LDAPUtil.asTreeSet(String.valueOf(set.size())));
            }

            // Also add the domain
            if (ldapDomain != null) {
                deepNode.put("domain", LDAPUtil.asTreeSet(ldapDomain));
            }

            cleanPhoneNumbers(deepNode.get("telephoneNumber"));
            cleanPhoneNumbers(deepNode.get("mobile"));
            cleanPhoneNumbers(deepNode.get("facsimileTelephoneNumber"));
            cleanPhoneNumbers(deepNode.get("pager"));

            cleanEmail(deepNode.get("mail"));

            deepValues.add(deepNode);

            // Now we actually do the deepNodes we've downloaded but we do it in batches of 64 in size
            if (rh != null && deepValues.size() >= batchSize) {
                rh.handle(deepValues, true);
                deepValues.clear();
            }
        }

        // deal with the trailing part of the deepValues-list that hasn't been imported yet
        if (rh != null && !deepValues.isEmpty()) {
            rh.handle(deepValues, true);
            deepValues.clear();
        }

        return rh == null ? deepValues : null;
    }


    private static void cleanPhoneNumbers(Collection<Object> phoneNumbers) {
        Set<Object> cleanNumbers = new LinkedHashSet<Object>();
        if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
            Iterator<Object> it = phoneNumbers.iterator();
            while (it.hasNext()) {
                String number = (String)it.next();
                it.remove();
                cleanNumbers.add(Numbers.toTelephone(number));
            }
            // Finish put the now-cleaned numbers back in 
            phoneNumbers.addAll(cleanNumbers);
        }
    }

    private static void cleanEmail(Collection<Object> emails) {
        Set<Object> cleanEmails = new LinkedHashSet<Object>();
        if (emails != null && !emails.isEmpty()) {
            Iterator<Object> it = emails.iterator();
            while (it.hasNext()) {
                String email = (String)it.next();
                it.remove();
                if (email != null) {
                    email = email.trim().toLowerCase(Locale.ENGLISH);
                    email = email.replace("olddomain.example", "maildomain.example");
                }
                cleanEmails.add(email);
            }
            // Finish put the now-cleaned emails back in
            emails.addAll(cleanEmails);
        }
    }



    @Override
    public void finalize() throws Throwable {
        try {
            disconnect();
        } catch (Exception e) {
            e.printStackTrace(); // Can't log/but should at least try to get something out to the console
        } finally {
            super.finalize();
        }
    }
}
