package ca.aldevan.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.List;

import standin.ActiveDirectory;

/**
 * Starts the Active Directory stand-in once for the test JVM, on Active Directory's own ports,
 * with the domain.com, corp.example and sample.example data.
 */
public class Directory {
    private static InMemoryDirectoryServer server;

    public static synchronized InMemoryDirectoryServer start() throws Exception {
        if (server == null) {
            server = ActiveDirectory.start(List.of("stubs/domain.com.ldif", "stubs/corp.example.ldif"),
                List.of("DC=domain,DC=com", "DC=corp,DC=example", "DC=sample,DC=example"), 389, 3268, 636, 3269);
        }
        return server;
    }

    public static LDAP bind(String user) throws Exception {
        start();
        LDAP ldap = new LDAP();
        ldap.bind(user, "password", "ldap://localhost:389", "ldap://localhost:3268", LDAP.WINDOWS_LDAP);
        return ldap;
    }
}
