/*
 * Checks small static helpers: comment stripping in XML, host-name extraction in DNS, the Arrays
 * utilities, date truncation and formatting in Dates, and the null and equality tests in All and
 * Any.
 */
package ca.aldevan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class MiscTest {

    @Test
    public void stripComments() {
        // "<!-->" counts as a whole comment because its "-->" overlaps the opener, so the 2 after
        // it survives.
        assertEquals("<a>.12</a>", XML.stripComments("<a>.<!-- x -->1<!-->2</a>"));
        // A comment that is never closed is dropped along with everything after it.
        assertEquals("<a>", XML.stripComments("<a><!-- never closed"));
        assertEquals("plain", XML.stripComments("plain"));
    }

    @Test
    public void extractName() {
        // The text before the first dot is returned, trimmed. With no dot the whole string is
        // returned, and a dot at index 0 is not treated as a separator.
        assertEquals("host", DNS.extractName("host .example.com"));
        assertEquals("host", DNS.extractName("host"));
        assertEquals(".example", DNS.extractName(".example"));
        assertNull(DNS.extractName(null));
    }

    @Test
    public void arrays() {
        String[] a = { "a", "b", "c", "d", "e" };
        Arrays.reverse(a);
        assertArrayEquals(new String[] { "e", "d", "c", "b", "a" }, a);
        // Returns a new array holding the non-null elements in their original order.
        String[] cleaned = Arrays.removeNulls(new String[] { null, "x", null, "y" });
        assertArrayEquals(new String[] { "x", "y" }, cleaned);
        // Elements are written inside braces with ", " between them, and null elements appear as
        // "null". A null array gives null rather than "{}".
        assertEquals("{1, 2}", Arrays.toString(new int[] { 1, 2 }));
        assertEquals("{}", Arrays.toString(new Object[0]));
        assertEquals("{a, null}", Arrays.toString(new Object[] { "a", null }));
        assertNull(Arrays.toString((int[]) null));
    }

    @Test
    public void dates() {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // 3,723,456 ms is 1 h 2 min 3.456 s past the start of day 3. Truncating in the calendar's
        // UTC zone leaves exactly 3 × 86,400,000 ms, and toSQLDate keeps that instant.
        cal.setTimeInMillis(86_400_000L * 3 + 3_723_456L);
        Dates.toMidnight(cal);
        assertEquals(86_400_000L * 3, cal.getTimeInMillis());
        assertEquals(cal.getTimeInMillis(), Dates.toSQLDate(cal.getTime()).getTime());
        assertTrue(Dates.now().matches("\\d{4}-\\d\\d-\\d\\d/\\d\\d:\\d\\d:\\d\\d/.+"));
    }

    @Test
    public void allAndAny() {
        // For an empty array, All.areNull is true and Any.areNull is false. areEqualToX is false
        // for a null element in All, for a null array, and for an empty array in Any.
        assertTrue(All.areNull(null, null, null));
        assertFalse(All.areNull(null, "x"));
        assertTrue(All.areNull(new Object[0]));
        assertTrue(All.areEqualToX("x", "x", "x", "x"));
        assertFalse(All.areEqualToX("x", "x", null));
        assertFalse(All.areEqualToX("x", (Object[]) null));
        assertTrue(Any.areNull("a", null));
        assertFalse(Any.areNull(new Object[0]));
        assertTrue(Any.areEqualToX("x", "a", "x"));
        assertFalse(Any.areEqualToX(null, "a", "b"));
        assertFalse(Any.areEqualToX("x", new Object[0]));
    }
}
