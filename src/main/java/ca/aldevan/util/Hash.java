/*
 * Computes SHA-1 and MD5 digests of streams, byte arrays and UTF-8 encoded strings, and returns
 * them through Hex.encode or Base64.encode. Two MessageDigest instances are created once and
 * shared by every caller. A MessageDigest keeps state between update and digest, so each method
 * that touches one is static synchronized, and all such calls wait on the one class lock. Each of
 * those methods also resets its digest before use. The String overloads without synchronized only
 * encode to UTF-8 and delegate to the synchronized byte[] versions.
 */
package ca.aldevan.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static convenience methods for SHA1/MD5/Base64 hashing.
 */
public final class Hash
{

    private static final MessageDigest MD5;
    private static final MessageDigest SHA1;

    static {
        try {
            MD5 = MessageDigest.getInstance("md5");
            SHA1 = MessageDigest.getInstance("sha1");
        } catch (NoSuchAlgorithmException nsae) {
            // If either algorithm is unavailable, class initialization fails, and no method of
            // this class can be used afterwards.
            throw new RuntimeException(nsae);
        }
    }


    private Hash() {}


    /**
     * Hex SHA1 from InputStream.
     */
    public static synchronized String sha1(InputStream in) throws IOException
    {
        // Resetting first discards anything left by an earlier call that stopped partway, such as
        // a stream that threw an IOException after some updates had already gone in.
        SHA1.reset();
        byte[] buf = new byte[4096];
        int c;
        // read returns -1 only at end of stream, so a read of zero bytes keeps the loop going
        // without updating the digest.
        while ((c = in.read(buf)) >= 0) {
            if (c > 0) {
                SHA1.update(buf, 0, c);
            }
        }
        return Hex.encode(SHA1.digest());
    }


    public static synchronized String sha1(byte[] bytes)
    {
        SHA1.reset();
        return Hex.encode(SHA1.digest(bytes));
    }


    /**
     * UTF-8 encodes String.
     */
    public static String sha1(String s)
    {
        try {
            return sha1(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
    }


    /**
     * UTF-8 encodes String.
     */
    public static synchronized String md5(String s)
    {
        MD5.reset();
        try {
            return Hex.encode(MD5.digest(s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
    }


    /**
     * byte[] -> Base64 sha1 encoded String.
     */
    public static synchronized String b64sha1(byte[] b)
    {
        SHA1.reset();
        return Base64.encode(SHA1.digest(b));
    }


    /**
     * String -> UTF-8 -> Base64 sha1 encoded String.
     */
    public static String b64sha1(String s)
    {
        try {
            return b64sha1(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
    }


    /**
     * String -> UTF-8 -> Base64 md5 encoded String.
     */
    public static synchronized String b64md5(String s)
    {
        MD5.reset();
        try {
            return Base64.encode(MD5.digest(s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
    }


}
