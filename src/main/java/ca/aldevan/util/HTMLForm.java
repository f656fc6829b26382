/*
 * Builds HTML form controls as strings: a yes/no checkbox, yes/no radio pairs, select lists, and
 * radio or checkbox groups from a map. Every input carries tabindex='5'. Each labelled input gets
 * an id made of key plus a suffix, which its label's for attribute repeats. Where both a current
 * and a default value are taken, a blank current value falls back to the trimmed default before
 * the checked or selected option is chosen.
 */
package ca.aldevan.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class HTMLForm {
    /**
     * Passing RADIO to list gives radio inputs; any other value, not just SELECT, gives a select
     * element.
     */
    public static final int RADIO = 1;
    public static final int SELECT = 2;

    public static String yesNoCheckbox(String key, boolean val) {
        StringBuilder buf = new StringBuilder(128);
        
        // The key goes in unencoded as both name and id; a checked box submits the value 1.
        buf.append("<input tabindex='5' type='checkbox' class='checkbox' name='").append(key).append("' value='1' id='");
        buf.append(key).append("'").append(val ? " checked='checked'" : "").append("/>");
        
        return buf.toString();
    }

    public static String yesNoRadio(String key, boolean val) {
        return yesNoRadio(key, val ? "1" : "0", null);
    }

    public static String yesNoRadio(String key, String val, String defaultVal) {
        val = val != null ? val.trim() : "";
        defaultVal = defaultVal != null ? defaultVal.trim() : "";

        if ("".equals(val)) {
            val = defaultVal;
        }

        // What counts as yes is decided by Is.yes. Exactly one of the two radios is checked, so
        // anything that is not yes checks No.
        boolean isYes = Is.yes(val);
        StringBuilder buf = new StringBuilder(256);
        String yesId = key + "_yes";
        String noId = key + "_no";
        String yesChecked = isYes ? " checked='checked'" : "";
        String noChecked = isYes ? "" : " checked='checked'";

        // No comes first, with value 0 and id key_no, then Yes, with value 1 and id key_yes, so
        // each label binds to its own radio.
        buf.append("<input tabindex='5' type='radio' class='radio' name='").append(key).append("' value='0' id='");
        buf.append(noId).append("'").append(noChecked).append("/>&nbsp;<label for='");
        buf.append(noId).append("'>No</label>");

        buf.append("&nbsp;");

        buf.append("<input tabindex='5' type='radio' class='radio' name='").append(key).append("' value='1' id='");
        buf.append(yesId).append("'").append(yesChecked).append("/>&nbsp;<label for='");
        buf.append(yesId).append("'>Yes</label>");

        return buf.toString();
    }

    public static String simpleSelectList(String key, String val, String defaultVal,
            Collection<String> possibleVals) {
        val = val != null ? val.trim() : "";
        defaultVal = defaultVal != null ? defaultVal.trim() : "";

        if ("".equals(val)) {
            val = defaultVal;
        }

        final StringBuilder buf = new StringBuilder(1024);

        buf.append("<select tabindex='5' name='").append(key).append("'>");

        // Options have no value attribute, so the browser submits the option text. v is written
        // unencoded, and selection is an exact match against the trimmed val.
        for (String v : possibleVals) {
            final String checked = val.equals(v) ? " selected='selected'" : "";

            buf.append("\n<option").append(checked)
                    .append(">");
            buf.append(v);
            buf.append("</option>");
        }

        buf.append("</select>");
        return buf.toString();
    }

    /**
     * Options follow the map's iteration order. Keys and values are encoded through HTML.trim, so
     * blank ones become &nbsp;. The checked test compares val with the raw key, not the encoded k.
     */
    public static String list(String key, String val, String defaultVal, Map<String, Object> possibleVals,
            int listType) {
        val = val != null ? val.trim() : "";
        defaultVal = defaultVal != null ? defaultVal.trim() : "";

        if ("".equals(val)) {
            val = defaultVal;
        }

        final StringBuilder buf = new StringBuilder(1024);

        // The select wrapper is opened here and closed after the loop, only when listType is not
        // RADIO.
        if (listType != RADIO) {
            buf.append("<select tabindex='5' name='").append(key).append("'>");
        }

        for (Map.Entry<String, Object> entry : possibleVals.entrySet()) {
            final String k = HTML.trim(entry.getKey());
            final String v = HTML.trim(entry.getValue());
            // For example, key "color" with entry "red" mapped to "Red" and val "red" gives id
            // color_red, value red, label Red, and the checked or selected mark.
            final String id = key + "_" + k;
            final String checked;

            if (listType == RADIO) {
                checked = val.equals(entry.getKey()) ? " checked='checked'" : "";
            } else {
                checked = val.equals(entry.getKey()) ? " selected='selected'" : "";
            }

            if (listType == RADIO) {
                buf.append("\n<input tabindex='5' type='radio' class='radio' name='").append(key);
                buf.append("' value='").append(k).append("' id='");
                buf.append(id).append("'").append(checked).append("/>&nbsp;<label for='");
                buf.append(id).append("'>").append(v).append("</label>");
            } else {
                buf.append("\n<option").append(checked)
                        .append(" value='").append(k).append("'>");
                buf.append(v);
                buf.append("</option>");
            }
        }

        if (listType != RADIO) {
            buf.append("</select>");
        }

        return buf.toString();
    }

    /**
     * Membership is tested with the encoded, trimmed key k, so currentVals must hold keys in that
     * form, where a blank key is &nbsp;.
     */
    public static String listCheckbox(String key, Set<String> currentVals,
            Map<String, Object> possibleVals) {
        StringBuilder buf = new StringBuilder(1024);

        for (Map.Entry<String, Object> entry : possibleVals.entrySet()) {
            String k = HTML.trim(entry.getKey());
            String v = HTML.trim(entry.getValue());
            String id = key + "_" + k;
            // Every checkbox shares the name key, so all ticked boxes submit their values together
            // under that one name.
            String checked
                    = currentVals.contains(k) ? " checked='checked'" : "";

            buf.append("\n<input tabindex='5' type='checkbox' class='checkbox' name='")
                    .append(key).append("' value='").append(k).append("' id='");
            buf.append(id).append("'").append(checked)
                    .append("/>&nbsp;<label for='");
            buf.append(id).append("'>").append(v).append("</label>");
        }

        return buf.toString();
    }

    /**
     * Returns the attribute text with a leading space so it can be appended straight after other
     * attributes.
     */
    public static String checked(boolean b) {
        return b ? " checked='checked'" : "";
    }
}
