/*
 * Checks the HTTP and Is request helpers against a fake request built from just a URI and a query
 * string, and checks that ByteArrayServletInputStream honours mark, reset and skip. The fake takes
 * its parameters from HTTP.parseQueryString, so each request-based assertion also depends on that
 * parser.
 */
package ca.aldevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class HTTPTest {

    /**
     * Builds the fake as a dynamic proxy that answers only getRequestURI, getQueryString and
     * getParameter. Any other call throws UnsupportedOperationException naming the method, so a
     * helper that starts using another request method fails here at once. A null query string
     * gives an empty parameter map, so every getParameter returns null.
     */
    private static HttpServletRequest request(String uri, String queryString) {
        Map<String, String> params = queryString != null ? HTTP.parseQueryString(queryString) : Map.of();
        return (HttpServletRequest) Proxy.newProxyInstance(HTTPTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            (proxy, method, args) -> switch (method.getName()) {
                case "getRequestURI" -> uri;
                case "getQueryString" -> queryString;
                // For a repeated key this returns the last value, the one parseQueryString keeps
                // (see parseQueryString below).
                case "getParameter" -> params.get(args[0]);
                default -> throw new UnsupportedOperationException(method.getName());
            });
    }

    @Test
    public void pageAndParentPath() {
        HttpServletRequest req = request("/a/b/page.html", null);
        assertEquals("page.html", HTTP.getPage(req));
        assertEquals("b", HTTP.getParentPath(req));
        // Depth equals the number of slashes in these URIs: three in /a/b/page.html and two in
        // /blah/.
        assertEquals(3, HTTP.getPageDepth(req));
        // A page at the top level has the empty string as its parent, not null.
        assertEquals("", HTTP.getParentPath(request("/page.html", null)));
        assertEquals(2, HTTP.getPageDepth(request("/blah/", null)));
    }

    @Test
    public void thisURLLessSomeKeys() {
        HttpServletRequest req = request("/p", "a=1&b=2&c");
        // The URL is rebuilt from the parsed pairs in their original order, so the bare key c
        // comes back as "c=". When every key is removed, no '?' is left; a blank query string
        // behaves the same way.
        assertEquals("/p?a=1&b=2&c=", HTTP.getThisURL(req));
        assertEquals("/p?b=2&c=", HTTP.getThisURL(req, "a"));
        assertEquals("/p", HTTP.getThisURL(req, Set.of("a", "b", "c")));
        assertEquals("/p", HTTP.getThisURL(request("/p", " ")));
    }

    @Test
    public void hiddenInputs() {
        // A leading '?' is skipped and only the first '=' splits, so a keeps the value x=y.
        // Excluded keys are omitted, a key without a value gets value='', and each input is
        // preceded by a newline.
        assertEquals("\n<input type='hidden' name='a' value='x=y'/>\n<input type='hidden' name='c' value=''/>",
            HTTP.toHiddenInputs("?a=x=y&b=2&c", Set.of("b")));
        // The apostrophe becomes &#39; because the value sits inside single quotes; a null
        // exclusion set is accepted.
        assertEquals("\n<input type='hidden' name='q' value='O&#39;Neil'/>", HTTP.toHiddenInputs("q=O'Neil", null));
        assertEquals("", HTTP.toHiddenInputs(" ? ", null));
    }

    @Test
    public void addQueryArg() {
        // The existing a is removed and the new a=3 goes last, while the other pairs keep their
        // order. The last argument is the separator used both to split the query and to rejoin it.
        assertEquals("p?b=2&a=3", HTTP.addQueryArg("p?a=1&b=2", "a", "3", "&"));
        // Keys in the set (here c) are dropped as well as the replaced key.
        assertEquals("p?b=2&amp;a=3", HTTP.addQueryArg("p?a=1&amp;b=2&amp;c=4", "a", "3", "&amp;", Set.of("c")));
        // A URL with no query gains "?a=3".
        assertEquals("p?a=3", HTTP.addQueryArg("p", "a", "3", "&"));
    }

    @Test
    public void parseQueryString() {
        // Text before '?' is ignored and keys keep first-seen order (a, b, c), but a repeated a
        // holds its last value, 2. A key with no '=' maps to null here, unlike getThisURL, which
        // writes it as "c=".
        Map<String, String> m = HTTP.parseQueryString("/x?a=1&b&a=2&c=d=e");
        assertEquals("[a, b, c]", m.keySet().toString());
        assertEquals("2", m.get("a"));
        assertNull(m.get("b"));
        assertEquals("d=e", m.get("c"));
    }

    @Test
    public void yesAndNo() {
        // "on" and "oui" count as yes, and "off" and "out" count as no. An empty value is neither,
        // and a missing parameter is not yes.
        HttpServletRequest req = request("/p", "on=on&off=off&oui=oui&out=out&blank=");
        assertTrue(Is.yes(req, "on"));
        assertTrue(Is.yes(req, "oui"));
        assertTrue(Is.no(req, "off"));
        assertTrue(Is.no(req, "out"));
        assertFalse(Is.yes(req, "blank"));
        assertFalse(Is.no(req, "blank"));
        assertFalse(Is.yes(req, "missing"));
        // The string forms ignore case and surrounding spaces, and a nonzero Integer counts as
        // yes. Matching is on whole words: "ou" is not yes, and "outside" is not no, while "-1" is
        // no.
        assertTrue(Is.yes(" Yes "));
        assertTrue(Is.yes(Integer.valueOf(10)));
        assertFalse(Is.yes("ou"));
        assertTrue(Is.no("-1"));
        assertFalse(Is.no("outside"));
        assertFalse(Is.no("yes"));
    }

    @Test
    public void servletInputStreamServesTheBytes() throws Exception {
        // Trace: read gives 'h' (position 1). Mark at 1, then read "ell" (position 4). Reset
        // returns to 1, and skip 1 moves to 2. That leaves "llo": available reports 3, a read of 3
        // consumes them, and the next read gives -1.
        ByteArrayServletInputStream in = new ByteArrayServletInputStream("hello".getBytes("UTF-8"));
        assertEquals('h', in.read());
        in.mark(10);
        byte[] b = new byte[3];
        assertEquals(3, in.read(b));
        assertEquals("ell", new String(b, "UTF-8"));
        in.reset();
        assertEquals(1, in.skip(1));
        assertEquals(3, in.available());
        assertEquals(3, in.read(b, 0, 3));
        assertEquals(-1, in.read());
    }
}
