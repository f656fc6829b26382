/*
 * Models one directory entry as a case-insensitive attribute map plus a GUID, DN, contact fields
 * and a DN-keyed group map. A node is built from a JDBC row, where column type names decide
 * whether a value is stored as Double, ByteArray or String, or from a map of multi-valued
 * attributes, where the first value is kept and memberOf becomes group nodes. A node can also
 * start empty as a dummy. Most setters write the map and a mirrored field together, and attribute,
 * GUID, count and group changes throw once setReadOnly is called. Equality and hashing rest on the
 * GUID, ordering on DN then GUID, and links are built from the overridable table, path and concept
 * names.
 */
package ca.aldevan.ldap;

import ca.aldevan.util.ByteArray;
import ca.aldevan.util.GUID;
import ca.aldevan.util.HTML;
import ca.aldevan.util.Hex;
import ca.aldevan.util.NullSafe;
import ca.aldevan.util.Numbers;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class LDAPNode implements Serializable, Cloneable, Comparable<LDAPNode> {
    /**
     * DecimalFormat is not thread-safe, so getString formats under a lock on this instance. For
     * example, 1234.5 becomes "1,234.5000".
     */
    private final DecimalFormat DF = new DecimalFormat("###,###,###,##0.0000");
    private static final Logger log = Logger.getLogger(LDAPNode.class);

    private boolean isDummyObject = false;      // no GUID or DN
    /**
     * Set only by setNewRandomGUID and never cleared.
     */
    private boolean isNew = false;              // unsaved
    private boolean isSearchResult = false;     // found in search
    private boolean isSearchCollision = false;  // search found duplicates
    private boolean isReadOnly = false;         // modifications throw
    private boolean isFiltered = false;         // object filtered out

    /**
     * Mirrors the "dn" attribute only when written through setDN. A direct set("dn", ...) updates
     * the map alone.
     */
    private String dn;
    private String parentDN;
    private ByteArray guid;

    private String telephoneNumber;
    private String mail;
    private String mobile;

    /**
     * Unlike the contact fields, both counts live only in fields and are never copied into the
     * attribute map.
     */
    private Long memberOfCount;
    private Long memberOfCountFlat;

    /**
     * The default map compares DNs case-sensitively, while the map-based constructor installs a
     * case-insensitive one. Which map is in place decides how isMemberOf and addGroup match DNs.
     */
    private TreeMap<String, LDAPNode> groups = new TreeMap<String, LDAPNode>();

    /**
     * Keys ignore case, so "CN" and "cn" are one entry. Values may be String, Double, ByteArray,
     * byte[] or null, depending on the source.
     */
    protected TreeMap<String, Object> attributes = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    /**
     * 0 means not yet computed. The field is transient, so a deserialized node starts at 0 and
     * recomputes it.
     */
    private transient int hashcode;

    /**
     * Leaves the GUID null, so equals and hashCode fall back to object identity.
     */
    public LDAPNode(){
        isDummyObject = true;
    }

    public LDAPNode(ResultSet rs) throws SQLException {

        // A null row yields a fresh unsaved node: random GUID, placeholder names from
        // setNewRandomGUID, and enabled set to "1".
        if (rs == null) {
            setNewRandomGUID();
            setEnabled(true);
            return;
        }

        ResultSetMetaData meta = rs.getMetaData();
        // A plain TreeMap, so the containsKey checks below match column names exactly. A column
        // named "MAIL" skips setMail but still reaches the attribute map through the loop.
        TreeMap<String, String> knownCols = new TreeMap<String, String>();
        int columnCount = meta.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            String name = meta.getColumnName(i);
            String type = meta.getColumnTypeName(i);
            knownCols.put(name, type);
        }

        // always do guid so it is on equals() & hashCode() compareTo
        setObjectGUID(rs.getBytes("objectGUID"));

        // special case - if no cn but name is present, use it as cn
        if (!knownCols.containsKey("cn") && knownCols.containsKey("name")) {
            set("cn", rs.getString("name"));
        }

        if (knownCols.containsKey("dn")) {
            setDN(rs.getString("dn"));
        }

        // standard phonelist/system fields
        if (knownCols.containsKey("telephoneNumber")) {
            setTelephoneNumber(rs.getString("telephoneNumber"));
        }
        if (knownCols.containsKey("mobile")) {
            setMobile(rs.getString("mobile"));
        }
        if (knownCols.containsKey("mail")) {
            setMail(rs.getString("mail"));
        }

        // The text is parsed by Numbers.toLong.
        if (knownCols.containsKey("memberOfCount")) {
            setMemberOfCount(rs.getString("memberOfCount"));
        }

        if (knownCols.containsKey("memberOfCountFlat")) {
            setMemberOfCountFlat(rs.getString("memberOfCountFlat"));
        }

        // Runs after the setters above and rewrites the map entry for every column except dn. For
        // those columns the dedicated fields come from the setters, while the map values come from
        // this loop.
        for (Map.Entry<String, String> entry : knownCols.entrySet()) {
            String name = entry.getKey();
            String type = entry.getValue();
            // A missing type name becomes "" and so falls through to the String branch.
            type = type != null ? type.toLowerCase(Locale.ENGLISH).trim() : "";
            if (name != null) {
                if (type.contains("numeric")) {
                    // JDBC getDouble returns 0.0 for SQL NULL, so an empty numeric column is
                    // stored as 0.0 rather than null.
                    attributes.put(name, rs.getDouble(name));
                } else if (type.contains("bin")) {
                    // Matches any type name containing "bin", for example "varbinary" or "binary".
                    attributes.put(name, new ByteArray(rs.getBytes(name)));
                } else if (!"dn".equals(name)) {
                    attributes.put(name, rs.getString(name));
                }
            }
        }
    }

    /**
     * Each value collection is reduced to its first element. The setters then rewrite the typed
     * entries, so telephone normalisation applies here too. Values must be byte[] for objectGUID
     * and String for the rest, or the casts throw ClassCastException.
     */
    public LDAPNode(Map<String, Collection<Object>> rs) {

        // flatten keeps case-distinct keys, but putting them into the case-insensitive map merges
        // keys such as "CN" and "cn" into one entry.
        attributes.putAll(flatten(rs));

        setObjectGUID(    (byte[]) first(rs.get("objectGUID")));
        setDN(            (String) first(rs.get("dn")));
        setTelephoneNumber((String) first(rs.get("telephoneNumber")));
        setMobile((String) first(rs.get("mobile")));
        setMail((String) first(rs.get("mail")));

        setMemberOfCount((String) first(rs.get("memberOfCount")));

        // Every memberOf value becomes a new LDAPGroup whose DN is set from that value, keyed
        // case-insensitively. Duplicate DNs that differ only in case collapse into one group.
        if (rs.get("memberOf") != null) {
            TreeMap<String, LDAPNode> groupsMap = new TreeMap<String, LDAPNode>(String.CASE_INSENSITIVE_ORDER);
            for (Object o : rs.get("memberOf")) {
                LDAPNode g = new LDAPGroup();
                g.setDN((String) o);
                groupsMap.put(g.getDN(), g);
            }
            setGroups(groupsMap);
        }

        // The group map now holds this data, so the single flattened memberOf value is dropped
        // from the attributes.
        attributes.remove("memberOf");
    }

    /**
     * Returns null for a null or empty collection. Otherwise it returns whatever the collection's
     * iterator yields first, which for a HashSet is in no fixed order.
     */
    protected static Object first(Collection<Object> set) {
        return set != null && !set.isEmpty() ? set.iterator().next() : null;
    }

    // keep only the first value of each attribute
    private static Map<String, Object> flatten(Map<String, Collection<Object>> m) {
        // A key with an empty collection maps to null, so it still appears among the attribute
        // names.
        TreeMap<String,Object> flat = new TreeMap<String,Object>();
        for(Map.Entry<String, Collection<Object>> entry : m.entrySet()) {
            flat.put(entry.getKey(), first(entry.getValue()));
        }
        return flat;
    }

    /**
     * Relies on the overridable getTable and getConceptName, so it yields "New Person" here and
     * another concept name in subclasses. A read-only node throws from setGUID before any
     * attribute is written.
     */
    public void setNewRandomGUID() {
        setGUID(GUID.generate());
        isNew = true;
        String name = "New " + getConceptName();
        if ("h".equals(getTable())) {
            // Only for table "h": with a concept name "Server" this gives "new.server", which is
            // also stored as dNSHostName.
            name = ("new." + getConceptName()).toLowerCase(Locale.ENGLISH);
            set("dNSHostName", name);
        }
        set("name", name);
        set("cn", name);
        set("displayName", name);
        set("description", name + " Description");
    }

    /**
     * One-way: no method clears the flag, and set, remove, setGUID, the count setters and the
     * group setters throw from then on.
     */
    public void setReadOnly() {
        this.isReadOnly = true;
    }

    public void setIsSearchCollision() {
        this.isSearchCollision = true;
    }

    public void setIsSearchResult() {
         this.isSearchResult = true;
    }

    /**
     * True when "domain" is absent, null or only whitespace.
     */
    public boolean isOwnedByCMDB() {
        String s =  getString("domain");
        return s == null || "".equals(s.trim());
    }

    public boolean isDummyObject() {
        return isDummyObject;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isSearchCollision() {
        return isSearchCollision;
    }

    public boolean isSearchResult() {
        return isSearchResult;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    /**
     * Only the String "1" counts. A Double 1.0 loaded from a numeric column reads as not enabled.
     */
    public boolean isEnabled() {
        return "1".equals(get("enabled"));
    }

    public void setEnabled(boolean b) {
        if (b) {
            set("enabled", "1");
        } else {
            set("enabled", "0");
        }
    }

    public boolean isFiltered() {
        return isFiltered;
    }

    public void setFiltered(boolean b) {
         isFiltered = b;
    }

    /**
     * Users and contacts prefer displayName, and computers prefer name. All types then fall back
     * to cn, then name, then displayName, which may be null or empty. For example, a user with an
     * empty displayName and cn "ws01" gives "ws01". A non-String finalObjectClass makes the cast
     * throw.
     */
    public String getPhonelistName() {
        String objClass = (String) get("finalObjectClass");

        String displayName = getString("displayName");
        // users and contacts prefer displayName
        if ("user".equals(objClass) || "contact".equals(objClass)) {
            if (displayName != null && !"".equals(displayName)) return displayName;
        }
        String name = getString("name");

        /* computers prefer name */
        if ("computer".equals(objClass) && name != null && !"".equals(name)) {
            return name;
        }

        String cn = getString("cn");

        if (cn != null && !"".equals(cn)) {
            return cn;
        }

        if (name != null && !"".equals(name)) {
            return name;
        }

        return displayName;
    }

    /**
     * The copy keeps the case-insensitive ordering, and changes to it leave the node untouched.
     * The value objects themselves are shared.
     */
    public Map<String,Object> getAttributes() {
        return new TreeMap<String,Object>(attributes);
    }

    public Set<String> getAttributeNames() {
        TreeSet<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(attributes.keySet());
        return set;
    }

    public boolean has(String key) {
        return attributes.containsKey(key);
    }

    public Object get(String key) {
        return attributes.get(key);
    }

    /**
     * Throws ClassCastException when the value is not a Double, for example a String read from a
     * text column.
     */
    public Double getDouble(String key) {
        return (Double) attributes.get(key);
    }

    public String defaultSort() {
        return "cn";
    }

    /**
     * A Double is formatted with four decimals. A String is returned as is. A non-null objectGUID
     * entry returns the hex form of the guid field rather than the stored value. Any other
     * non-null value, including ByteArray, returns a fixed placeholder text.
     */
    public String getString(String key) {
        Object o = get(key);
        if (o instanceof Double) {
            synchronized (DF) {
                return DF.format(o);
            }
        }

        if (o instanceof String) {
            return (String) o;
        } else if ("objectGUID".equalsIgnoreCase(key) && o != null) {
            return getHexGUID();
        } else {
            return o != null ? "{array of byte[]}" : null;
        }
    }

    /**
     * Joins the table name and the Base64 GUID, giving "u:" followed by the Base64 text for a base
     * node. Returns null when there is no GUID.
     */
    public String getId() {
        return guid != null ? getTable() + ":" + guid.toBase64() : null;
    }

    public ByteArray getGUID() {
        return guid;
    }

    public byte[] getObjectGUID() {
        return this.guid != null ? this.guid.bytes : null;
    }

    public String getHexGUID() {
        return this.guid != null ? this.guid.toHexString() : null;
    }

    public String getBase64GUID() {
        return this.guid != null ? this.guid.toBase64() : null;
    }

    public String getDN() {
        return dn;
    }

    public String getParentDN() {
        return parentDN;
    }

    public String getMail() {
        return mail;
    }

    public String getMobile() {
        return mobile;
    }

    public Long getMemberOfCount() {
        return memberOfCount;
    }

    public Long getMemberOfCountFlat() {
        return memberOfCountFlat;
    }

    public boolean isMemberOf(String group) {
        return groups != null && groups.containsKey(group);
    }

    /**
     * Falls back to mobile only when the number is null. A placeholder blanked to "" by
     * setTelephoneNumber is returned as "".
     */
    public String getTelephoneNumber() {
        if (telephoneNumber == null) {
            return mobile;
        }
        return telephoneNumber;
    }

    /**
     * Copies into a case-insensitive map, so DNs that differ only in case merge in the result.
     */
    public Map<String, LDAPNode> getGroups() {
        TreeMap<String, LDAPNode> m = new TreeMap<String, LDAPNode>(String.CASE_INSENSITIVE_ORDER);
        if (groups != null) {
            m.putAll(groups);
        }
        return m;
    }

    public List<LDAPNode> getGroupList() {
        return new ArrayList<LDAPNode>(groups.values());
    }

    // return the part before the @ or the whole thing
    public String getShortMail() {
        // An '@' at index 0 gives "", and a null mail stays null.
        if (mail != null) {
            int x = mail.indexOf('@');
            if (x >= 0) {
                return mail.substring(0, x);
            }
        }
        return mail;
    }

    public void remove(String key) {
        if (isReadOnly) {
            throw new UnsupportedOperationException("readonly");
        }
        attributes.remove(key);
    }

    public void set(String key, Object val) {
        if (isReadOnly) {
            throw new UnsupportedOperationException("readonly");
        }
        attributes.put(key, val);
    }

    public void setGUID(ByteArray guid) {
        if (isReadOnly) {
            throw new UnsupportedOperationException("readonly");
        }
        this.guid = guid;
    }

    public void setObjectGUID(byte[] b) {
        setGUID(b != null ? new ByteArray(b) : null);
    }

    public void setHexGUID(String s) {
        setGUID(s != null ? new ByteArray(s) : null);
    }

    /**
     * set() runs first, so a read-only node throws before the field changes, keeping the field and
     * the map in step. The same order holds in the setters below.
     */
    public void setDN(String s) {
        set("dn", s);
        this.dn = s;
    }

    public void setParentDN(String s) {
        set("parentDN", s);
        this.parentDN = s;
    }

    public void setTelephoneNumber(String s) {
        // Numbers ending "-000-0000", for example "613-000-0000", are stored as "".
        if (s != null && s.endsWith("-000-0000")) {
            s = "";
        }
        set("telephoneNumber", s);
        this.telephoneNumber = s;
    }

    public void setMobile(String s) {
        set("mobile", s);
        this.mobile = s;
    }

    public void setMail(String s) {
         set("mail", s);
         this.mail = s;
    }

    public void setMemberOfCount(String s) {
        if (isReadOnly) throw new UnsupportedOperationException("readonly");
        memberOfCount = Numbers.toLong(s);
    }

    public void setMemberOfCount(Long i) {
        if (isReadOnly) throw new UnsupportedOperationException("readonly");
        memberOfCount = i;
    }

    public void setMemberOfCountFlat(String s) {
        if (isReadOnly) throw new UnsupportedOperationException("readonly");
        memberOfCountFlat = Numbers.toLong(s);
    }

    public void setMemberOfCountFlat(Long i) {
        if (isReadOnly) throw new UnsupportedOperationException("readonly");
        memberOfCountFlat = i;
    }

    /**
     * A later group with the same DN replaces the earlier one. A null DN makes TreeMap.put throw
     * NullPointerException.
     */
    public void addGroup(LDAPNode n) {
        if (isReadOnly) throw new UnsupportedOperationException("readonly");
        groups.put(n.getDN(), n);
    }

    /**
     * Keeps the caller's map itself, not a copy, so the caller's later changes show here. Null
     * installs an empty case-sensitive map.
     */
    public void setGroups(TreeMap<String, LDAPNode> s) {
        if (isReadOnly) throw new UnsupportedOperationException("readonly");
        groups = s != null ? s : new TreeMap<String, LDAPNode>();
    }

    /**
     * The GUID hash is cached in the transient field. A node without a GUID returns its identity
     * hash uncached. A GUID whose hash is 0 is recomputed on every call. The method is final so it
     * stays consistent with equals.
     */
    @Override
    public final int hashCode() {
        if (hashcode != 0) {
            return hashcode;
        }

        // cache the GUID hash; without a GUID fall back to identity
        if (guid != null) {
            hashcode = guid.hashCode();
            return hashcode;
        }

        return super.hashCode();
    }

    /**
     * The instanceof check lets nodes of different subclasses be equal when their GUIDs match.
     * Otherwise the GUIDs are compared with NullSafe.equals.
     */
    @Override
    public final boolean equals(Object o) {
        // matches any LDAPNode by GUID; without GUIDs only identity counts
        if (o instanceof LDAPNode) {
            LDAPNode n = (LDAPNode) o;

            ByteArray otherGUID = n.getGUID();
            if (this.guid == null && otherGUID == null) {
                return this == o;
            } else {
                return NullSafe.equals(this.guid, otherGUID);
            }
        }
        return false;
    }

    /**
     * A null argument returns -1, so this node sorts before null. Nodes that are not equal are
     * ordered by DN ignoring case, then by GUID.
     */
    @Override
    public int compareTo(LDAPNode other) {
        if (other == null) {
            return -1;
        }
        if (this.equals(other)) {
            return 0;
        }

        int c = NullSafe.compareIgnoreCase(this.dn, other.dn);
        if (c == 0) {
            c = NullSafe.compare(this.guid, other.guid);
        }
        return c;
    }

    @Override
    public String toString() {
        // May return null, for a dummy node or a node without a DN.
        return getDN();
    }

    /**
     * Writes one "key<TAB>value" line per attribute. A null value prints the key again followed by
     * NULL, for example "mailNULL". Strings are printed raw and byte[] as hex. Other types, such
     * as Double or ByteArray, leave the value empty.
     */
    public String toDebugString() {
        StringBuilder buf = new StringBuilder(256);

        for (Map.Entry<String,Object> entry : attributes.entrySet()) {
            String k = entry.getKey();
            Object o = entry.getValue();

            buf.append(k).append("\t");

            if (o == null) {
                buf
                .append(k)
                .append("NULL");
            } else if (o instanceof String) {
                buf
                .append(o);
            } else if (o instanceof byte[]) {
                buf.append(Hex.encode((byte[])o));
            }
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Subclasses override these three names, which feed getId, getHref and setNewRandomGUID.
     */
    public String getTable() {
        return "u";
    }

    public String getConceptName() {
        return "Person";
    }

    public String getPath() {
        return "people";
    }

    /**
     * Does nothing here.
     */
    public void reloadCache() {}

    public String getHref() {
        return getHref("");
    }

    /**
     * qs is appended raw, so the caller supplies any leading "?". For example, qs "?tab=2" gives
     * "../people/u:<base64>?tab=2".
     */
    public String getHref(String qs) {
        StringBuilder buf = new StringBuilder(128);
        buf
        .append("../")
        .append(getPath())
        .append("/");

        buf.append(getId()).append(qs);

        return buf.toString();
    }

    /**
     * Each overload defaults qs to "", shorten to false and cssClass to 'b'.
     */
    public String toLinkInHTML() {
        return toLinkInHTML("", false, 'b');
    }

    public String toLinkInHTML(char cssClass) {
        return toLinkInHTML("", false, cssClass);
    }

    public String toLinkInHTML(String qs) {
        return toLinkInHTML(qs, false, 'b');
    }

    public String toLinkInHTML(String qs, boolean shorten) {
        return toLinkInHTML(qs, shorten, 'b');
    }

    /**
     * Wraps the href and the display name in an anchor with single-quoted class and href
     * attributes. The name is shortened to 30 through HTML.shortString or passed through
     * HTML.trim.
     */
    public String toLinkInHTML(String qs, boolean shorten, char cssClass) {
        StringBuilder buf = new StringBuilder(128);
        buf.append("<a class='").append(cssClass).append("' href='");
        buf.append(getHref(qs));
        buf.append("'>");
        String name = getPhonelistName();
        if (shorten) {
            name = HTML.shortString(name, 30);
        } else {
            name = HTML.trim(name, true);
        }
        buf.append(name);
        buf.append("</a>");
        return buf.toString();
    }

    /**
     * Returns null for a null collection. Nodes without a GUID are skipped, and order and
     * duplicates are kept.
     */
    public static ArrayList<ByteArray> toGuidList(Collection<LDAPNode> nodes) {
        if (nodes == null) return null;
        ArrayList<ByteArray> guids = new ArrayList<ByteArray>(nodes.size());
        for(LDAPNode n : nodes) {
            if (n.guid != null) {
                guids.add(n.getGUID());
            }
        }
        return guids;
    }

    /**
     * Unlike toGuidList, a null collection throws NullPointerException from the loop. Duplicate
     * GUIDs collapse into one element.
     */
    public static Set<ByteArray> toGuidSet(Collection<LDAPNode> nodes) {
        HashSet<ByteArray> guidSet = new HashSet<ByteArray>(256);
        for(LDAPNode n : nodes) {
            if (n.guid != null) {
                guidSet.add(n.guid);
            }
        }
        return guidSet;
    }
}
