package ca.aldevan.ldap;

/**
 * Constant holder for distinguished names; it has no instance state.
 */
public class DN
{
    /**
     * The empty DN, "".
     */
    public static final String ROOT = "";
}
