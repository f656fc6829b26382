/*
 * Tests the byte-array value type and the encoding helpers next to it. They cover hex and base64
 * round trips, including shortened base64 forms, the LDAP filter and printed forms, ordering,
 * equality with raw arrays, serialization of parent-child pairs, random GUIDs and hash digests of
 * a short string.
 */
package ca.aldevan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class BytesTest {

    /**
     * 32 hex digits, so 16 bytes.
     */
    static final String HEX = "2efa7fe70944ca458f4efb427d9beb0c";

    @Test
    public void hexRoundTrips() {
        ByteArray b = new ByteArray(HEX);
        assertEquals(16, b.bytes.length);
        assertEquals(HEX, b.toHexString());
        // GUID punctuation drops out, and a 0x prefix means hex
        assertEquals(b, new ByteArray("{2EFA7FE7-0944-CA45-8F4E-FB427D9BEB0C}"));
        // The true flag reads the 0x form as hex.
        assertEquals(b, new ByteArray("0x" + HEX, true));
        // short hex is padded with leading zeros
        assertEquals("000000000000000000000000000000ff", new ByteArray(255L).toHexString());
    }

    @Test
    public void base64RoundTripsWithShortFormsPaddedBack() {
        ByteArray b = new ByteArray(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2 });
        String b64 = b.toBase64();
        // Leading zero bytes drop out of the encoded form, leaving only "BAg".
        assertEquals("BAg", b64);
        assertEquals(b, new ByteArray(b64, true));
        ByteArray g = new ByteArray(HEX);
        assertEquals(g, new ByteArray(g.toBase64(), true));
        // trim removes leading A characters but keeps at least one.
        assertEquals("B", Base64.trim("AAB"));
        assertEquals("A", Base64.trim("AAA"));
        // Blank input decodes to null.
        assertNull(Base64.decode(" "));
        // An int encodes as its four big-endian bytes, without padding.
        assertEquals("AQIDBA", Base64.encode(0x01020304));
        // A long decodes back as eight big-endian bytes.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1, 0 }, Base64.decode(Base64.encode(256L)));
    }

    @Test
    public void ldapFilterFormAndPrinting() {
        ByteArray b = new ByteArray(new byte[] { 10, (byte) 0xff, 0 });
        // Each byte is written as a backslash and two lower-case hex digits.
        assertEquals("\\0a\\ff\\00", b.toStringForLDAP());
        // Bytes print unsigned, right-aligned to width 3.
        assertEquals("[ 10,255,  0]", b.toString());
        assertEquals("[]", new ByteArray(new byte[0]).toString());
    }

    @Test
    public void orderingAndEquality() {
        List<ByteArray> list = new ArrayList<>();
        for (String s : new String[] { "help", "hello", "hell", "helloo" }) {
            list.add(new ByteArray(s.getBytes()));
        }
        // Byte-wise order puts a prefix before its longer strings, so hell sorts before hello.
        Collections.sort(list);
        assertEquals("hell hello helloo help", names(list));
        // Bytes compare signed, so -1 sorts before 1.
        assertTrue(new ByteArray(new byte[] { -1 }).compareTo(new ByteArray(new byte[] { 1 })) < 0);
        // equals also accepts a plain byte[].
        assertEquals(new ByteArray(new byte[] { 1 }), new byte[] { 1 });
        assertEquals(new ByteArray(new byte[] { 1 }).hashCode(), new ByteArray(new byte[] { 1 }).hashCode());
    }

    @Test
    public void aSerializedPairIsFoundInAHashSetOfTheOriginal() throws Exception {
        ParentChildByteArrays pair = new ParentChildByteArrays(new byte[] { 1 }, new byte[] { 2 });
        Set<ParentChildByteArrays> set = new HashSet<>(List.of(pair));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(pair);
        }
        // The copy is found in the set only if equals and hashCode depend on the contents rather
        // than on identity.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
        assertTrue(set.contains(copy));
    }

    private static String names(List<ByteArray> list) {
        StringBuilder buf = new StringBuilder();
        for (ByteArray b : list) {
            buf.append(new String(b.bytes)).append(' ');
        }
        return buf.toString().trim();
    }

    @Test
    public void randomGUIDs() {
        ByteArray a = GUID.generate();
        assertEquals(16, a.bytes.length);
        assertNotEquals(a, GUID.generate());
    }

    @Test
    public void hashes() throws Exception {
        // Standard SHA-1 and MD5 digests of "abc", written as lower-case hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hash.sha1("abc"));
        assertEquals(Hash.sha1("abc"), Hash.sha1(new ByteArrayInputStream("abc".getBytes("UTF-8"))));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Hash.md5("abc"));
        // The base64 forms use the URL-safe alphabet, with - and _, and carry no padding.
        assertEquals("kAFQmDzST7DWlj99KOF_cg", Hash.b64md5("abc"));
        assertEquals("qZk-NkcGgWq6PiVxeFDCbJzQ2J0", Hash.b64sha1("abc"));
    }
}
