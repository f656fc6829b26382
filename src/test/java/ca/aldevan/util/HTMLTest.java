/*
 * Tests the HTML helpers for escaping, trimming and shortening text and for abbreviated links. It
 * also tests the form builders for yes/no radios, select lists, radio lists and checkbox lists.
 * Each expected string fixes the exact markup, including the fixed tabindex of 5, the generated
 * ids and where checked or selected falls.
 */
package ca.aldevan.util;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class HTMLTest {

    @Test
    public void encodeAndTrim() {
        // <, &, quote and apostrophe are escaped, while > is left as it is.
        assertEquals("&lt;a href=&#39;x&#39;>&amp;&#34;", HTML.encode("<a href='x'>&\""));
        // Blank text gives a non-breaking space.
        assertEquals("&nbsp;", HTML.trim("   "));
        // With true, the outer spaces are cut and the inner ones become &nbsp;.
        assertEquals("a&nbsp;b", HTML.trim(" a b ", true));
        // null gives an empty string for form fields.
        assertEquals("", HTML.formTrim(null));
    }

    @Test
    public void shortStrings() {
        assertEquals("short", HTML.shortString(" short "));
        // null gives &nbsp;, like blank text.
        assertEquals("&nbsp;", HTML.shortString(null));
        // no space: cut hard at maxLen
        assertEquals("<span title='abcdefghij'>abcde&nbsp;...</span>", HTML.shortString("abcdefghij", 5));
        // a following word of up to three characters is kept
        assertEquals("one&nbsp;two&nbsp;ab", HTML.shortString("one two ab", 7));
        // ab is kept, then the text is cut; the title holds the full text.
        assertEquals("<span title='one two ab cdefgh'>one&nbsp;two&nbsp;ab&nbsp;...</span>", HTML.shortString("one two ab cdefgh", 7));
        // three is longer than three characters, so the cut falls after two.
        assertEquals("<span title='one two three four'>one&nbsp;two&nbsp;...</span>", HTML.shortString("one two three four", 7));
    }

    @Test
    public void abbreviatedLinks() {
        // The link text shows only the host, and & is escaped in the href.
        assertEquals("<a class='a' href='http://host.example/a?b=1&amp;c=2'>host.example</a>", HTML.toAbbreviatedLink("http://host.example/a?b=1&c=2"));
        // With no path after the host, the URL is returned unchanged as text.
        assertEquals("http://nopath", HTML.toAbbreviatedLink("http://nopath"));
        // Text that is not a URL is only escaped.
        assertEquals("a &lt;b>", HTML.toAbbreviatedLink("a <b>"));
        assertEquals("&nbsp;", HTML.toAbbreviatedLink(null));
    }

    @Test
    public void radioButtons() {
        // "yes" checks the Yes button.
        String html = HTMLForm.yesNoRadio("k", "", "yes");
        assertEquals("<input tabindex='5' type='radio' class='radio' name='k' value='0' id='k_no'/>&nbsp;<label for='k_no'>No</label>&nbsp;"
            + "<input tabindex='5' type='radio' class='radio' name='k' value='1' id='k_yes' checked='checked'/>&nbsp;<label for='k_yes'>Yes</label>", html);
        // Exactly one checked attribute appears.
        assertEquals(1, html.split("checked=").length - 1);
        // anything that is not a yes checks No
        assert HTMLForm.yesNoRadio("k", false).contains("id='k_no' checked='checked'");
        assert HTMLForm.yesNoCheckbox("k", true).endsWith("id='k' checked='checked'/>");
    }

    @Test
    public void selectLists() {
        // Without a value map, each option's text is its value.
        assertEquals("<select tabindex='5' name='k'>\n<option>a</option>\n<option selected='selected'>b</option></select>",
            HTMLForm.simpleSelectList("k", null, "b", List.of("a", "b")));
        Map<String, Object> vals = new LinkedHashMap<>();
        vals.put("1", "One & only");
        vals.put("2", "Two");
        assertEquals("<select tabindex='5' name='k'>\n<option value='1'>One &amp; only</option>\n<option selected='selected' value='2'>Two</option></select>",
            HTMLForm.list("k", " 2 ", null, vals, HTMLForm.SELECT));
        assertEquals("\n<input tabindex='5' type='radio' class='radio' name='k' value='1' id='k_1' checked='checked'/>&nbsp;<label for='k_1'>One &amp; only</label>"
            + "\n<input tabindex='5' type='radio' class='radio' name='k' value='2' id='k_2'/>&nbsp;<label for='k_2'>Two</label>",
            HTMLForm.list("k", "1", null, vals, HTMLForm.RADIO));
    }

    @Test
    public void checkboxList() {
        Map<String, Object> vals = new LinkedHashMap<>();
        vals.put("a", "A");
        vals.put("b", "B");
        // Every key in the set is checked.
        String html = HTMLForm.listCheckbox("k", Set.of("b"), vals);
        assertEquals("\n<input tabindex='5' type='checkbox' class='checkbox' name='k' value='a' id='k_a'/>&nbsp;<label for='k_a'>A</label>"
            + "\n<input tabindex='5' type='checkbox' class='checkbox' name='k' value='b' id='k_b' checked='checked'/>&nbsp;<label for='k_b'>B</label>", html);
        // false gives no attribute at all.
        assertEquals("", HTMLForm.checked(false));
    }
}
