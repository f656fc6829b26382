package ca.aldevan.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

public class HTTP
{


    // ------------------------------------------------------------------------
    //  URL / Request Tools
    // ------------------------------------------------------------------------

    
    /**
     * Returns the page name (without any path info) for this request.
     * @see HTTP#getThisURL
     */
    public static String getPage(HttpServletRequest req)
    {
        // Returns the text after the last '/', so "/a/b/page.html" gives "page.html" and a URI
        // ending in '/' gives "".
        String uri = req.getRequestURI();

        if (uri != null) {
            int x = uri.lastIndexOf('/');
            return x >= 0 ? uri.substring(x + 1) : uri;
        } else {
            return "";
        }
    }


    /**
     * Returns the path (without the filename or trailing '/')
     * for this request.
     * @see HTTP#getThisURL
     */
    public static String getParentPath(HttpServletRequest req)
    {
        // Returns only the last directory name, not the full path: "/a/b/page.html" gives "b", and
        // "/page.html" (slash at index 0) gives "".
        String uri = req.getRequestURI();

        if (uri != null) {
            int y = uri.lastIndexOf('/');
            if (y > 0) {
                int x = uri.lastIndexOf('/', y - 1);
                return y >= 0 ? uri.substring(x + 1, y) : "";
            } else {
                return "";
            }
        } else {
            return "";
        }
    }



    /**
     * Rebuilds the current 'pathinfo' + '?' + 'querystring' for the current Request.
     * Useful for things like admin scripts/servlets updating GLOBALS and needing to display
     * again.
     * @see HTTP#getThisURL
     */
    public static String getThisURL(HttpServletRequest req)
    {
        return getThisURL(req, (Set<String>)null);
    }

    
    /**
     * Rebuilds the current 'pathinfo' + '?' + 'querystring' for the current Request.
     * Useful for things like admin scripts/servlets updating GLOBALS and needing to display
     * again.
     * @see HTTP#getThisURL
     */
    public static String getThisURL(HttpServletRequest req, String qsExclusion)
    {
        // TreeSet rejects a null element, so qsExclusion must be non-null.
        TreeSet<String> set = new TreeSet<String>();
        set.add(qsExclusion);
        return getThisURL(req, set);
    }


    /**
     * Rebuilds the current 'pathinfo' + '?' + 'querystring' for the current Request.
     * Useful for things like admin scripts/servlets updating GLOBALS and needing to display
     * again.
     * @see HTTP#getThisURL
     */
    public static String getThisURL(HttpServletRequest req, Set<String> qsExclusions)
    {
        // Pairs keep their original order and their raw, still-encoded text. With "/p" and
        // "a=1&b=2" excluding "a", the result is "/p?b=2".
        String uri = req.getRequestURI();
        String qs = req.getQueryString();
        
        qs = qs != null ? qs.trim() : "";
        
        if (!"".equals(qs)) {
            String[] toks = qs.split("&");
            StringBuilder buf = new StringBuilder(256);
            buf.append(uri);
            buf.append('?');
            for (String tok : toks) {
                String[] kv = tok.split("=", 2);
                String k = kv[0];
                String v = "";
                if (kv.length > 1) {
                    v = kv[1];
                }
                if (qsExclusions == null || !qsExclusions.contains(k)) {
                    buf.append(k);
                    buf.append('=');
                    buf.append(v);
                    buf.append("&");
                }
            }
            // Drops the trailing '&'. If every pair was excluded it drops the '?' instead, so the
            // bare URI comes back.
            return buf.toString().substring(0, buf.length() - 1);
        } else {
            return uri;
        }
    }


    /**
     * Converts ?key=value pairs into hidden inputs for refeeding.
     */
    public static String toHiddenInputs(String rawQueryString, Set<String> keysToExclude)
    {
        rawQueryString = rawQueryString != null ? rawQueryString.trim() : "";
        if (rawQueryString.startsWith("?")) {
            rawQueryString = rawQueryString.substring(1).trim();
        }
        
        if ("".equals(rawQueryString)) {
            return "";
        } else {
            
            StringBuilder buf = new StringBuilder(1024);
            String[] pairs = rawQueryString.split("&");
            for (String pair : pairs) {
                // Splits at the first '=' only, so a value may itself contain '='. A pair with no
                // '=' becomes a key with an empty value.
                int x = pair.indexOf('=');
                String k = pair;
                String v = "";
                if (x >= 0) {
                    k = pair.substring(0, x);
                    if (pair.length() > x + 1) {
                        v = pair.substring(x + 1);
                    }
                }
                if (null != k && (keysToExclude == null || !keysToExclude.contains(k))) {
                    // Each input starts on its own line. Excluded keys produce no input at all.
                    buf.append("\n<input type='hidden'");
                    buf.append(" name='").append(HTML.formTrim(k)).append("'");
                    buf.append(" value='").append(HTML.formTrim(v)).append("'/>");
                }
            }
            return buf.toString();
        }
    }




    /**
     * @see HTTP#getThisURL
     */
    public static String addQueryArg(String url, String key, String val, String ampersand)
    {
        return addQueryArg(url, key, val, ampersand, null);
    }
    
    
    // @see HTTP#addQueryArg
    public static String addQueryArg(String url, String key, String val,
        String ampersand, Set<String> keysToExclude)
    {
        // Any existing occurrence of key is dropped and the new pair goes last. Example:
        // ("p?a=1&b=2", "a", "3", "&") gives "p?b=2&a=3". Neither key nor val is encoded.
        StringBuilder buf = new StringBuilder(32);
        int x = url.indexOf('?');
        boolean hasArgs = x >= 0;
        if (hasArgs) {
            
            buf.append(url.substring(0, x)).append("?");
            String qs = url.substring(x + 1);
            // String.split treats ampersand as a regular expression. Plain "&" and "&amp;" split
            // literally.
            String[] pairs = qs.split(ampersand);
            for (String pair : pairs) {
                x = pair.indexOf('=');
                String k = pair;
                if (x >= 0) {
                    k = pair.substring(0,x);
                }
                if (!key.equals(k)) {
                    if (keysToExclude == null || !keysToExclude.contains(k)) {
                        buf.append(pair).append(ampersand);
                    }
                }
            }
            buf.append(key).append('=').append(val);
            return buf.toString();
        } else {
            return url + "?" + key + "=" + val;
        }
    }


    /**
     * Returns the number of path components in the URI for this request.
     * /page.html    = depth 1
     * /blah/page.html   = depth 2
     * /blah/blah/page.html   = depth 3
     */
    public static int getPageDepth(HttpServletRequest req)
    {
        String uri = req.getRequestURI();
        int depth = 0;
        // Counts every '/', so a trailing slash adds one: "/blah/" has depth 2.
        for (int i = 0; i < uri.length(); i++) {
            if (uri.charAt(i) == '/') {
                depth++;
            }
        }
        return depth;
    }


    /**
     * Quickie query string parser.
     */
    public static Map<String, String> parseQueryString(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        int x = s.indexOf("?");
        // Parses the text after the first '?', or the whole string if there is none.
        x = x < 0 ? 0 : x + 1;

        s = s.substring(x);

        // A key without '=' maps to null. A repeated key keeps its first position but its last
        // value. An empty string yields one entry, "" -> null.
        String[] toks = s.split("&");
        for (String t : toks) {
            System.out.println(t);
            x = t.indexOf('=');
            if (x >= 0) {
                String k = t.substring(0, x);
                String v = t.substring(x + 1);
                m.put(k, v);
            } else {
                m.put(t, null);
            }
        }

        return m;
    }



}
