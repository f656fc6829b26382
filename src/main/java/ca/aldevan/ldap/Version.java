/*
 * Reports the library version as a fixed string.
 */
package ca.aldevan.ldap;

public class Version {

    public static String versionString() {
        return "1.0";
    }
}
