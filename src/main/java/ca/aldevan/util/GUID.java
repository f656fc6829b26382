package ca.aldevan.util;

import ca.aldevan.ldap.Version;

import java.security.SecureRandom;

/**
 * Produces random 16-byte identifiers from one SecureRandom shared by all callers.
 */
public class GUID {
    private static final SecureRandom RND;

    static {
        final int versionHash = Version.versionString().hashCode();
        final int versionClassHash = Version.class.toString().hashCode();
        // The version string hash goes in the high 32 bits and the class name hash is added below
        // it; both clock readings are then OR'd in.
        long seed = versionHash;
        seed <<= 32;
        seed += versionClassHash;
        seed |= System.currentTimeMillis();
        seed |= System.nanoTime();
        final byte[] seedBytes = new ByteArray(seed).bytes;
        RND = new SecureRandom(seedBytes);
    }

    public static ByteArray generate() {
        byte[] guid = new byte[16];
        RND.nextBytes(guid);
        return new ByteArray(guid);
    }
}
