/*
 * Extends the directory node with person fields, each kept in a field and mirrored into the
 * attribute map under its directory name: team under "description" and office under
 * "physicalDeliveryOfficeName". Both constructors run the base constructor first and then fill
 * these fields from the same source. newCopy gives a clone, and diff reports which of 11 displayed
 * fields changed between two persons.
 */
package ca.aldevan.ldap;

import ca.aldevan.util.NullSafe;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

public class LDAPPerson extends LDAPNode {

    private String displayName;
    private String employeeType;
    private String title;
    private String team;
    private String division;
    private String department;
    private String company;
    private String office;

    public LDAPPerson() {
    }

    /**
     * With a null row the base constructor has already built a new random node, and these fields
     * stay unset. Unlike the base constructor, these reads have no column check, so a non-null row
     * must carry every one of these columns.
     */
    public LDAPPerson(ResultSet rs) throws SQLException {
        super(rs);
        if (rs != null) {
            setDisplayName(rs.getString("displayName"));
            setTitle(rs.getString("title"));
            setTeam(rs.getString("description"));
            setDivision(rs.getString("division"));
            setDepartment(rs.getString("department"));
            setCompany(rs.getString("company"));
            setOffice(rs.getString("physicalDeliveryOfficeName"));

            setEmployeeType(rs.getString("employeeType"));
        }
    }

    /**
     * Absent keys yield null. Present values must be Strings or the casts throw.
     */
    public LDAPPerson(Map<String, Collection<Object>> rs) {
        super(rs);

        setDisplayName((String) first(rs.get("displayName")));
        setTitle((String) first(rs.get("title")));
        setTeam((String) first(rs.get("description")));
        setDivision((String) first(rs.get("division")));
        setDepartment((String) first(rs.get("department")));
        setCompany((String) first(rs.get("company")));
        setOffice((String) first(rs.get("physicalDeliveryOfficeName")));
        setEmployeeType((String) first(rs.get("employeeType")));
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmployeeType() {
        return employeeType;
    }

    public String getTitle() {
        return title;
    }

    public String getTeam() {
        return team;
    }

    public String getDivision() {
        return division;
    }

    public String getDepartment() {
        return department;
    }

    public String getCompany() {
        return company;
    }

    public String getOffice() {
        return office;
    }

    @Override
    public String defaultSort() {
        return "l,f";
    }

    public void setDisplayName(String s) {
        this.displayName = s;
        set("displayName", s);
    }

    public void setEmployeeType(String s) {
        this.employeeType = s;
        set("employeeType", s);
    }

    public void setTitle(String s) {
        this.title = s;
        set("title", s);
    }

    public void setDivision(String s) {
        this.division = s;
        set("division", s);
    }

    public void setDepartment(String s) {
        this.department = s;
        set("department", s);
    }

    public void setCompany(String s) {
        this.company = s;
        set("company", s);
    }

    public void setOffice(String s) {
        this.office = s;
        set("physicalDeliveryOfficeName", s);
    }

    /**
     * Trims the text and treats empty, "N/A" or "NA" in any case as no team. For example, " na "
     * gives null and " Ops " gives "Ops".
     */
    public void setTeam(String s) {
        s = s != null ? s.trim() : "";

        if (!"".equals(s) && !"N/A".equalsIgnoreCase(s) && !"NA".equalsIgnoreCase(s)) {
            this.team = s;
        } else {
            this.team = null;
        }
        set("description", this.team);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * clone is Object.clone, so fields are copied shallowly. The copy shares the attribute and
     * group maps with this person, so set() on either shows in both, and the read-only flag and
     * cached hash carry over.
     */
    public LDAPPerson newCopy() {
            try {
            return (LDAPPerson) clone();
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException(cnse);
        }
    }

    /**
     * Compares the arrays position by position with NullSafe.equals, so the three arrays must stay
     * aligned. Each change adds "Header{-old|+new} ", for example "Title{-Dev|+Lead} ". Telephone
     * uses getTelephoneNumber, so the mobile fallback counts. No changes give "".
     */
    public String diff(LDAPPerson newPerson) {
        String[] headers = {"Name", "Type", "Telephone", "Mobile", "Mail", "Title", "Team", "Division", "Department", "Company", "Office"};
        String[] oldVals = {this.displayName, this.employeeType, this.getTelephoneNumber(), this.getMobile(), this.getMail(), this.title, this.team, this.division, this.department, this.company, this.office};
        String[] newVals = {newPerson.displayName, newPerson.employeeType, newPerson.getTelephoneNumber(), newPerson.getMobile(), newPerson.getMail(), newPerson.title, newPerson.team, newPerson.division, newPerson.department, newPerson.company, newPerson.office};

        StringBuilder buf = new StringBuilder(256);

        for (int i = 0; i < oldVals.length; i++) {
            if (!NullSafe.equals(oldVals[i], newVals[i])) {
                buf
                .append(headers[i])
                .append("{-")
                .append(NullSafe.trim(oldVals[i]))
                .append("|+")
                .append(NullSafe.trim(newVals[i]))
                .append("} ");
            }
        }
        return buf.toString();
    }

}
