/*
 * Stand-in for Active Directory, which can't be had here: the UnboundID in-memory directory server
 * with the given LDIF files loaded under the given root DNs, on LDAP, Global Catalog, LDAPS and
 * Global Catalog over SSL ports (by default Active Directory's own: 389, 3268, 636, 3269; the
 * Global Catalog ports serve the same data). There is no schema and no generated operational
 * attributes; the root DSE carries rootDomainNamingContext, the first root DN.
 *
 * Writes get what Active Directory gives them: an added entry that lacks them gets an objectGUID
 * (16 random bytes), an objectCategory (its last, most specific objectClass) and a uSNChanged,
 * and every modify sets uSNChanged. That number is the next one above every uSNChanged the server
 * holds, so it stays at five digits as the data's do (see below).
 *
 * Binds take a user principal name as Active Directory does ("account@domain.com"): the
 * interceptor turns it into the DN of the entry with that userPrincipalName, and the server checks
 * the password against its userPassword.
 *
 * Without a schema, "(uSNChanged>=N)" compares text, so every uSNChanged in the data, and so every
 * one given on a write, has five digits, which makes the text order the numeric one.
 *
 * The LDAPS certificate (self-signed, for ad.domain.com, corp.example, other.com and localhost) is
 * made at the first start in target/ad/keystore.p12; clients trust it with
 * -Djavax.net.ssl.trustStore=target/ad/truststore.jks, and reach the host names through
 * -Djdk.net.hosts.file=stubs/hosts.
 *
 * Usage: ActiveDirectory FILE.ldif... ROOT-DN... [--ports LDAP,GC,LDAPS,GCS]
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActiveDirectory {
    public static final String KEYSTORE = "target/ad/keystore.p12";
    public static final String TRUSTSTORE = "target/ad/truststore.jks";
    public static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        List<String> files = new ArrayList<>();
        List<String> roots = new ArrayList<>();
        int[] ports = { 389, 3268, 636, 3269 };
        for (int i = 0; i < args.length; i++) {
            if ("--ports".equals(args[i])) {
                ports = Arrays.stream(args[++i].split(",")).mapToInt(Integer::parseInt).toArray();
            } else if (args[i].contains("=")) {
                roots.add(args[i]);
            } else {
                files.add(args[i]);
            }
        }
        if (files.isEmpty() || roots.isEmpty() || ports.length != 4) {
            System.out.println("Usage: ActiveDirectory FILE.ldif... ROOT-DN... [--ports LDAP,GC,LDAPS,GCS]");
            System.exit(1);
        }
        start(files, roots, ports);
        System.out.println("Listening on " + Arrays.toString(ports) + " for " + roots);
    }

    public static InMemoryDirectoryServer start(List<String> files, List<String> roots, int... ports) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(roots.toArray(new String[0]));
        config.setSchema(null);
        config.setGenerateOperationalAttributes(false);
        config.setCustomRootDSEAttributes(List.of(new Attribute("rootDomainNamingContext", roots.get(0))));

        // The trust store is written before SSLUtil first loads, since that reads the JVM's default
        // SSL context, which takes javax.net.ssl.trustStore once.
        String keyStore = keyStore();
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, PASSWORD.toCharArray(), "PKCS12", "server"), new TrustAllTrustManager());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        config.setListenerConfigs(
            InMemoryListenerConfig.createLDAPConfig("LDAP", loopback, ports[0], null),
            InMemoryListenerConfig.createLDAPConfig("GC", loopback, ports[1], null),
            InMemoryListenerConfig.createLDAPSConfig("LDAPS", loopback, ports[2], ssl.createSSLServerSocketFactory(), null),
            InMemoryListenerConfig.createLDAPSConfig("GCS", loopback, ports[3], ssl.createSSLServerSocketFactory(), null));

        Interceptor interceptor = new Interceptor();
        config.addInMemoryOperationInterceptor(interceptor);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        interceptor.server = server;
        for (String file : files) {
            server.importFromLDIF(false, file);
        }
        server.startListening();
        return server;
    }

    /**
     * Makes the self-signed certificate and the clients' trust store when they are missing.
     */
    private static synchronized String keyStore() throws Exception {
        if (!new File(KEYSTORE).exists()) {
            new File(KEYSTORE).getParentFile().mkdirs();
            ResultCode rc = ManageCertificates.main(null, System.out, System.err,
                "generate-self-signed-certificate", "--keystore", KEYSTORE, "--keystore-password", PASSWORD,
                "--keystore-type", "PKCS12", "--alias", "server", "--subject-dn", "CN=ad.domain.com", "--days-valid", "3650",
                "--subject-alternative-name-dns", "ad.domain.com", "--subject-alternative-name-dns", "corp.example",
                "--subject-alternative-name-dns", "other.com", "--subject-alternative-name-dns", "localhost");
            if (rc != ResultCode.SUCCESS) {
                throw new IllegalStateException("certificate not made: " + rc);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(KEYSTORE)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(null, null);
            trust.setCertificateEntry("server", keys.getCertificate("server"));
            try (FileOutputStream out = new FileOutputStream(TRUSTSTORE)) {
                trust.store(out, PASSWORD.toCharArray());
            }
        }
        return KEYSTORE;
    }

    /**
     * Turns a bind name "account@domain.com" into the DN of the entry with that userPrincipalName,
     * and gives writes the attributes Active Directory gives them.
     */
    static class Interceptor extends InMemoryOperationInterceptor {
        volatile InMemoryDirectoryServer server;

        @Override
        public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
            AddRequest add = request.getRequest().duplicate();
            if (!add.hasAttribute("objectGUID")) {
                byte[] guid = new byte[16];
                new SecureRandom().nextBytes(guid);
                add.addAttribute("objectGUID", guid);
            }
            if (!add.hasAttribute("objectCategory")) {
                String[] classes = add.getAttribute("objectClass").getValues();
                add.addAttribute("objectCategory", classes[classes.length - 1]);
            }
            if (!add.hasAttribute("uSNChanged")) {
                add.addAttribute("uSNChanged", nextUSN());
            }
            request.setRequest(add);
        }

        @Override
        public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
            ModifyRequest modify = request.getRequest().duplicate();
            modify.addModification(new Modification(ModificationType.REPLACE, "uSNChanged", nextUSN()));
            request.setRequest(modify);
        }

        private synchronized String nextUSN() throws LDAPException {
            long max = 0;
            for (SearchResultEntry entry : server.search("", SearchScope.SUB, "(uSNChanged=*)", "uSNChanged").getSearchEntries()) {
                max = Math.max(max, entry.getAttributeValueAsLong("uSNChanged"));
            }
            return String.valueOf(max + 1);
        }

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            String name = bind.getBindDN();
            if (name.contains("@") && !name.contains("=")) {
                SearchResultEntry entry = null;
                for (DN root : server.getBaseDNs()) {
                    if (entry == null) {
                        entry = server.searchForEntry(root.toString(), SearchScope.SUB, Filter.createEqualityFilter("userPrincipalName", name));
                    }
                }
                if (entry == null) {
                    throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
                }
                request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue(), bind.getControls()));
            }
        }
    }
}
