package ca.aldevan.ldap.win2000;

import ca.aldevan.ldap.ResultsHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Reads entries as maps of attribute name (case-insensitive) to all its values, with "dn" added.
 * Searches are paged by pageSize; multi-valued attributes that the server hands out in ranges of
 * rangeSize values ("member;range=0-999") are read range by range.
 */
public class Read {

    private final LdapContext ctx;
    private final int pageSize;
    private final int rangeSize;
    private final boolean lookupMemberOf;

    public Read(LdapContext ctx, int pageSize, int rangeSize, boolean lookupMemberOf) {
        this.ctx = ctx;
        this.pageSize = pageSize;
        this.rangeSize = rangeSize;
        this.lookupMemberOf = lookupMemberOf;
    }

    /**
     * A subtree search under baseDN for filter (null: everything), limited to entries whose
     * uSNChanged is above the given value when that is above 0. With rh, each page goes to
     * rh.handle(page, false) and null is returned; without it, all the entries are returned.
     */
    public List<Map<String, Collection<Object>>> search(String baseDN, String filter, long uSNChanged, ResultsHandler rh) throws NamingException, SQLException {
        String f = filter != null ? filter : "(objectClass=*)";
        if (uSNChanged > 0) {
            f = "(&" + f + "(uSNChanged>=" + (uSNChanged + 1) + "))";
        }
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        List<Map<String, Collection<Object>>> all = new ArrayList<Map<String, Collection<Object>>>();
        LdapContext pagedCtx = ctx.newInstance(null);
        try {
            byte[] cookie = null;
            do {
                pagedCtx.setRequestControls(new Control[] { pagedResults(cookie) });
                List<Map<String, Collection<Object>>> page = new ArrayList<Map<String, Collection<Object>>>(pageSize);
                NamingEnumeration<SearchResult> results = pagedCtx.search(baseDN, f, controls);
                try {
                    while (results.hasMore()) {
                        SearchResult sr = results.next();
                        page.add(toMap(sr.getNameInNamespace(), sr.getAttributes()));
                    }
                } finally {
                    results.close();
                }
                cookie = null;
                Control[] response = pagedCtx.getResponseControls();
                if (response != null) {
                    for (Control c : response) {
                        if (c instanceof PagedResultsResponseControl) {
                            cookie = ((PagedResultsResponseControl) c).getCookie();
                        }
                    }
                }
                if (rh != null) {
                    rh.handle(page, false);
                } else {
                    all.addAll(page);
                }
            } while (cookie != null && cookie.length > 0);
        } finally {
            pagedCtx.close();
        }
        return rh != null ? null : all;
    }

    private PagedResultsControl pagedResults(byte[] cookie) throws NamingException {
        try {
            return new PagedResultsControl(pageSize, cookie, Control.CRITICAL);
        } catch (IOException ioe) {
            NamingException ne = new NamingException("paged results control: " + ioe);
            ne.setRootCause(ioe);
            throw ne;
        }
    }

    /**
     * The entry's lookup attributes, with "dn", "finalObjectClass" (the last, most specific
     * objectClass value) and, with lookupMemberOf, memberOf.
     */
    public Map<String, Collection<Object>> node(String dn) throws NamingException {
        List<String> ids = new ArrayList<String>(Arrays.asList(AttributeNames.LOOKUP_ATTRIBUTES));
        if (lookupMemberOf) {
            ids.add(AttributeNames.MEMBER_OF);
        }
        Map<String, Collection<Object>> m = toMap(dn, ctx.getAttributes(dn, ids.toArray(new String[ids.size()])));
        List<Object> classes = (List<Object>) m.get(AttributeNames.OBJECT_CLASS);
        if (classes != null && !classes.isEmpty()) {
            List<Object> last = new ArrayList<Object>(1);
            last.add(classes.get(classes.size() - 1));
            m.put("finalObjectClass", last);
        }
        return m;
    }

    /**
     * Every value of one attribute of one entry, asking for the next range while the server hands
     * them out in ranges. With rh, rh.handle(dn, name, guid, values) gets them first.
     */
    public List<Object> attribute(String dn, byte[] guid, String name, ResultsHandler rh) throws NamingException, SQLException {
        List<Object> values = new ArrayList<Object>();
        String requested = name;
        while (requested != null) {
            Attributes attrs = ctx.getAttributes(dn, new String[] { requested });
            requested = null;
            NamingEnumeration<? extends Attribute> en = attrs.getAll();
            while (en.hasMore()) {
                Attribute a = en.next();
                String id = a.getID();
                String prefix = name + ";range=";
                if (id.equalsIgnoreCase(name)) {
                    addAll(values, a);
                } else if (id.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    // "member;range=0-999" ends at 999, so "member;range=1000-1999" comes next;
                    // the last range ends at "*".
                    addAll(values, a);
                    String end = id.substring(id.indexOf('-', prefix.length()) + 1);
                    if (!"*".equals(end)) {
                        long next = Long.parseLong(end) + 1;
                        requested = prefix + next + "-" + (next + rangeSize - 1);
                    }
                }
            }
        }
        if (rh != null) {
            rh.handle(dn, name, guid, values);
        }
        return values;
    }

    private static Map<String, Collection<Object>> toMap(String dn, Attributes attrs) throws NamingException {
        Map<String, Collection<Object>> m = new TreeMap<String, Collection<Object>>(String.CASE_INSENSITIVE_ORDER);
        NamingEnumeration<? extends Attribute> en = attrs.getAll();
        while (en.hasMore()) {
            Attribute a = en.next();
            List<Object> values = new ArrayList<Object>(a.size());
            addAll(values, a);
            m.put(a.getID(), values);
        }
        List<Object> dnValue = new ArrayList<Object>(1);
        dnValue.add(dn);
        m.put(AttributeNames.DN, dnValue);
        return m;
    }

    private static void addAll(List<Object> values, Attribute a) throws NamingException {
        NamingEnumeration<?> en = a.getAll();
        while (en.hasMore()) {
            values.add(en.next());
        }
    }
}
