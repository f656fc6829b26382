/*
 * Holds one directory group, with typed fields copied from either a JDBC row or an attribute map,
 * plus a member map keyed by DN. The map constructor seeds that member map with every DN in the
 * member attribute, each paired with a null node, and drops member from the inherited attributes.
 * addMember later fills in a DN's node, and getMemberList returns the stored nodes, nulls
 * included.
 */
package ca.aldevan.ldap;

import ca.aldevan.util.Numbers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LDAPGroup extends LDAPNode
{
    private String cn;
    private String description;
    private Long   memberCount;
    private Long   memberCountFlat;
    private String managedBy;                           // same as manager, except for groups.
    private String company;                             // "Acme Corporation"
    private String department;
    private String division;                            // "AU Hongkong"
    private String physicalDeliveryOfficeName;

    /**
     * Case-insensitive keys keep member DNs sorted and treat DNs that differ only in letter case
     * as one entry, so such duplicates collapse into one.
     */
    private TreeMap<String,LDAPNode> members = new TreeMap<String,LDAPNode>( String.CASE_INSENSITIVE_ORDER );

    public LDAPGroup()
    {
    }

    /**
     * Only the typed fields are read from the row, so members stays empty until addMember is
     * called.
     */
    public LDAPGroup( ResultSet rs ) throws SQLException
    {
        super( rs );
        setCN                        ( rs.getString("cn") );
        setDescription               ( rs.getString("description") );
        setManagedBy                 ( rs.getString("managedBy") );
        setCompany                   ( rs.getString("company") );
        setDepartment                ( rs.getString("department") );
        setDivision                  ( rs.getString("division") );
        setPhysicalDeliveryOfficeName( rs.getString("physicalDeliveryOfficeName") );
        setMemberCount               ( rs.getString("memberCount") );
        setMemberCountFlat           ( rs.getString("memberCountFlat") );
    }
    public LDAPGroup(Map<String,Collection<Object>> rs)
    {
        super( rs );
        // Each field takes what first() returns from that attribute's values, cast to String, so a
        // non-String value throws ClassCastException.
        setCN                        ( (String)first(rs.get("cn")) );
        setDescription               ( (String)first(rs.get("description")) );
        setManagedBy                 ( (String)first(rs.get("managedBy")) );
        setCompany                   ( (String)first(rs.get("company")) );
        setDepartment                ( (String)first(rs.get("department")) );
        setDivision                  ( (String)first(rs.get("division")) );
        setPhysicalDeliveryOfficeName( (String)first(rs.get("physicalDeliveryOfficeName")) );
        // Counts arrive as strings and go through the String overload, which converts them with
        // Numbers.toLong.
        setMemberCount               ( (String)first(rs.get("memberCount")) );
        setMemberCountFlat           ( (String)first(rs.get("memberCountFlat")) );


        // members are known by DN only until added with addMember()
        Collection<Object> memberRefs = rs.get( "member" );
        if( memberRefs != null ) {
            for( Object member : memberRefs ) {
                // A null node marks a member known only by its DN, and the cast requires each
                // value to be a String.
                members.put( (String)member, null );
            }
        }
        // Removing the raw values keeps the member DNs only in members, so they are not duplicated
        // among the generic attributes.
        attributes.remove( "member" );
    }

    public String getCN()
    {
        return cn;
    }
    public String getDescription()
    {
        return description;
    }
    public Long getMemberCount()
    {
        return memberCount;
    }
    public Long getMemberCountFlat()
    {
        return memberCountFlat;
    }
    public String getManagedBy()
    {
        return managedBy;
    }
    public String getCompany()
    {
        return company;
    }
    public String getDepartment()
    {
        return department;
    }
    public String getDivision()
    {
        return division;
    }
    public String getPhysicalDeliveryOfficeName()
    {
        return physicalDeliveryOfficeName;
    }

    public void setCN( String s )
    {
        cn = s;
    }
    public void setDescription( String s )
    {
        description = s;
    }
    public void setMemberCount( String s )
    {
        memberCount = Numbers.toLong(s);
    }
    public void setMemberCount( Long i )
    {
        memberCount = i;
    }
    public void setMemberCountFlat( String s )
    {
        memberCountFlat = Numbers.toLong(s);
    }
    public void setMemberCountFlat( Long i )
    {
        memberCountFlat = i;
    }
    public void setManagedBy( String s )
    {
        managedBy = s;
    }
    public void setCompany( String s )
    {
        company = s;
    }
    public void setDepartment( String s )
    {
        department = s;
    }
    public void setDivision( String s )
    {
        division = s;
    }
    public void setPhysicalDeliveryOfficeName( String s )
    {
        physicalDeliveryOfficeName = s;
    }





    /** Adds a member, keyed by its DN. */
    public void addMember( LDAPNode node )
    {
        // A put on a DN already present, in any letter case, replaces its placeholder or earlier
        // node instead of adding a second entry.
        members.put( node.getDN(), node );
    }
    public Set<String> getMemberDNs()
    {
        // The returned set is the TreeMap's live key view, not a copy, so removing a DN from it
        // removes that member from this group.
        return members.keySet();
    }
    public List<LDAPNode> getMemberList()
    {
        // Builds a new list on each call, in sorted DN order, with a null entry for each DN that
        // addMember never filled.
        return new ArrayList<LDAPNode>( members.values() );
    }

    /**
     * These three fixed strings override LDAPNode's getters to identify the group type.
     */
    @Override
    public String getTable()
    {
        return "g";
    }

    @Override
    public String getConceptName()
    {
        return "Group";
    }

    @Override
    public String getPath()
    {
        return "groups";
    }
}
