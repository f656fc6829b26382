/*
 * Stand-in for org.apache.commons.ssl.LDAPSocket, which comes only from its maker's own library.
 * A SocketFactory for JNDI's "java.naming.ldap.factory.socket": getInstance() and getDefault()
 * hand out one shared instance, whose sockets are TLS sockets from the JVM's default SSL context
 * (so -Djavax.net.ssl.trustStore decides what is trusted). With setCheckHostname(true) the
 * server's certificate must name the host; a host found in the DNS override map is connected to
 * under the mapped name. The CRL and expiry settings are only kept.
 */
package org.apache.commons.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class LDAPSocket extends SocketFactory {
    private static final LDAPSocket INSTANCE = new LDAPSocket();

    private volatile boolean checkHostname;
    private volatile boolean checkCRL;
    private volatile boolean checkExpiry;
    private volatile Map<String, String> dnsOverride = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public static LDAPSocket getInstance() {
        return INSTANCE;
    }

    public static SocketFactory getDefault() {
        return INSTANCE;
    }

    public void setCheckHostname(boolean b) {
        checkHostname = b;
    }

    public void setCheckCRL(boolean b) {
        checkCRL = b;
    }

    public void setCheckExpiry(boolean b) {
        checkExpiry = b;
    }

    public void setDnsOverride(Map<String, String> m) {
        TreeMap<String, String> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(m);
        dnsOverride = copy;
    }

    private String resolve(String host) {
        String mapped = dnsOverride.get(host);
        return mapped != null ? mapped : host;
    }

    private Socket checked(Socket s) {
        if (checkHostname) {
            SSLSocket ssl = (SSLSocket) s;
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("LDAPS");
            ssl.setSSLParameters(params);
        }
        return s;
    }

    private static SocketFactory ssl() {
        return SSLSocketFactory.getDefault();
    }

    @Override
    public Socket createSocket() throws IOException {
        return checked(ssl().createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return checked(ssl().createSocket(resolve(host), port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return checked(ssl().createSocket(resolve(host), port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return checked(ssl().createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return checked(ssl().createSocket(address, port, localAddress, localPort));
    }
}
