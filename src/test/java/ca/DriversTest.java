/*
 * Runs the DNS and AddTest command-line programs against the in-memory directory that Directory
 * starts, captures what they print and checks both the text and the entries written; a third test
 * binds directly over LDAPS with a wrong password.
 */
package ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.aldevan.ldap.Directory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.ldap.InitialLdapContext;

import org.junit.Test;

/**
 * The drivers run as written, over LDAPS against the directory stand-in.
 */
public class DriversTest {

    interface Main {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for a UTF-8 buffer and restores it in finally even when the program throws,
     * so later tests print normally; UTF-8 keeps the non-ASCII names in the output intact.
     */
    private static String output(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void dnsPrintsTheGroupItLooksUp() throws Exception {
        // Directory.start starts the server only once per JVM, so calling it in every test is
        // cheap and all tests share one data set.
        Directory.start();
        String printed = output(() -> DNS.main(new String[0]));
        assertTrue(printed, printed.contains("dn\tCN=Group,DC=domain,DC=com\n"));
        assertTrue(printed, printed.contains("description\tEveryone who counts\n"));
        assertTrue(printed, printed.contains("finalObjectClass\tgroup\n"));
    }

    @Test
    public void addTestCreatesAUserAndAContact() throws Exception {
        InMemoryDirectoryServer server = Directory.start();
        String user = "CN=花子 K. B. F. 増谷,OU=YYY,OU=BBB,DC=corp,DC=example";
        String contact = "CN=花子 K. B. F. 増谷,DC=corp,DC=example";
        // The finally deletes both new entries, so later tests on the shared server see only the
        // loaded data.
        try {
            String printed = output(() -> AddTest.main(new String[0]));
            assertEquals("Created:\n" + user + "\n" + contact + "\n", printed);
            Entry u = server.getEntry(user);
            assertTrue(u.hasObjectClass("user"));
            assertEquals("花子", u.getAttributeValue("sAMAccountName"));
            assertEquals("増谷花子", u.getAttributeValue("description"));
            Entry c = server.getEntry(contact);
            assertTrue(c.hasObjectClass("contact"));
            assertEquals(null, c.getAttributeValue("sAMAccountName"));
            // Both the new user and the new contact match the name prefix, hence two.
            assertEquals(2, Directory.bind("account@domain.com").findUsers("花子*").size());
        } finally {
            server.delete(user);
            server.delete(contact);
        }
    }

    @Test
    public void aBadLoginIsRefusedBeforeAnythingIsAdded() throws Exception {
        Directory.start();
        Properties env = new Properties();
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        env.put("java.naming.provider.url", "ldaps://corp.example");
        env.put("java.naming.security.principal", "Administrator@corp.example");
        env.put("java.naming.security.credentials", "wrong");
        // The commons-ssl LDAPSocket factory carries the ldaps connection; the expected
        // AuthenticationException comes from the constructor's bind, so reaching fail means the
        // wrong password was taken.
        env.put("java.naming.ldap.factory.socket", org.apache.commons.ssl.LDAPSocket.class.getName());
        env.put("java.naming.security.protocol", "ssl");
        try {
            new InitialLdapContext(env, null);
            fail("bound with a wrong password");
        } catch (AuthenticationException expected) {
        }
    }
}
