/*
 * Checks the Numbers, Strings, Pad and Strip text helpers, one worked input per rule.
 */
package ca.aldevan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

public class TextTest {

    @Test
    public void telephoneNumbers() {
        // A leading 1 is dropped from eleven digits, seven digits get the 604 area code, and
        // twelve digits split into ten plus " x 98". Six digits become "98-7654" and four stay as
        // given. A string without digits gives "", and null gives null.
        assertEquals("987-654-3210", Numbers.toTelephone("1 (987) 654-3210"));
        assertEquals("604-987-6543", Numbers.toTelephone("9876543"));
        assertEquals("987-654-3210 x 98", Numbers.toTelephone("987654321098"));
        assertEquals("98-7654", Numbers.toTelephone("987654"));
        assertEquals("4321", Numbers.toTelephone("4321"));
        assertEquals("604-555-0101", Numbers.toTelephone("604.555.0101"));
        assertEquals("", Numbers.toTelephone("abcd"));
        assertNull(Numbers.toTelephone(null));
    }

    @Test
    public void digitsStopAtTheDecimalPart() {
        // Characters other than digits are skipped until a '.' or ',' ends the number.
        assertEquals("18889991234", Numbers.extractDigits("1 (888) 999-1234"));
        assertEquals("12", Numbers.extractDigits("$12.50"));
        assertEquals("1234", Numbers.extractDigits("1234,56"));
    }

    @Test
    public void percentagesAndLongs() {
        // The fraction is multiplied by 100 and preceded by "%&nbsp;". A null value with true
        // gives 100.
        assertEquals("%&nbsp;50", Numbers.formatPercent(0.5, false));
        assertEquals("%&nbsp;100", Numbers.formatPercent(null, true));
        assertEquals("0", Numbers.formatPercentHTMLForm(0d, false));
        // The comma reads as a decimal point, and spaces and '%' are ignored. No digits, or two
        // decimal separators, gives null.
        assertEquals(new BigDecimal("12.5"), Numbers.extractPercent("12,5 %"));
        assertNull(Numbers.extractPercent(".,"));
        assertNull(Numbers.extractPercent("1.2.5 %"));
        assertEquals(Long.valueOf(42), Numbers.toLong(" 42 "));
        assertNull(Numbers.toLong("4x"));
    }

    @Test
    public void initialsAndWords() {
        // The first form uses every word's initial (BVDC); the second uses only the first and last
        // (BC).
        assertArrayEquals(new String[] { "BVDC", "BC" }, Strings.extractInitials("Batman", "van den Cave"));
        assertEquals("MW", Strings.searchHintInitials("Mae", "West"));
        // Both forms are joined by a space; for a two-word name they match, so only "MW" appears.
        assertEquals("HRD HD", Strings.searchHintInitials("H. Rhys", "Davies"));
        assertEquals("Person", Strings.dePluralize("People"));
        // Only the last word is changed, and a lone "s" is left as it is.
        assertEquals("business process", Strings.dePluralize("business processes"));
        assertEquals("s", Strings.dePluralize("s"));
        assertEquals("Abc", Strings.capitalize("abc"));
        assertEquals(2, Strings.countChar("a,b,c", ','));
    }

    @Test
    public void thousandsAndTrim() {
        // Separators go into the integer part only.
        assertEquals("1,234,567.89", Strings.insertThousandsChar("1234567.89", ','));
        assertEquals("123", Strings.insertThousandsChar("123", ','));
        // At most two decimals are kept, and 1234.5 is not padded to .50.
        assertEquals("1,234.5", Strings.format(1234.5));
        assertEquals("3.05", Strings.format(3.05));
        assertEquals("-1,234.5", Strings.format(-1234.5));
        assertEquals("-123", Strings.trim(-123L));
        // Zero gives the empty string, while other numbers get thousands separators.
        assertEquals("", Strings.trim(0L));
        assertEquals("12,345", Strings.trim(Integer.valueOf(12345)));
        // A midnight time is dropped, but the space before it stays.
        assertEquals("2024-01-02 ", Strings.trim("2024-01-02 00:00:00.0"));
        // 2.6 rounds to 3 rather than truncating to 2.
        assertEquals(3, Strings.toPrimitive(2.6d));
    }

    @Test
    public void padding() {
        assertEquals("007", Pad.left("7", '0', 3));
        assertEquals("ab  ", Pad.right("ab", 4));
        assertEquals("abcd", Pad.left("abcd", 2));
        // The minus sign goes in front of the padded digits and is not counted in the width.
        assertEquals("-001", Pad.leftWithZeroes(-1, 3));
        // A value already longer than the width is left whole, as is "abcd".
        assertEquals("1111", Pad.leftWithZeroes(1111, 3));
        assertNull(Pad.left((Object) null, 3));
        assertEquals("a", Strip.right("a//", '/'));
        // Every trailing '/' is removed, so a string made only of them becomes "".
        assertEquals("", Strip.right("//", '/'));
    }
}
