package ca.aldevan.util;

public class DNS {
    /**
     * Takes a DNS name and returns the first part of it before the first dot (.).
     * 
     * @return the extracted name, or the name itself if it is empty, starts with a
     *         dot or contains no dot
     */
    public static String extractName(String s) {
        if (s == null || "".equals(s) || s.startsWith(".")) {
            return s;
        }

        final int x = s.indexOf('.');

        if (x < 0 || x >= s.length()) {
            return s;
        }

        // Only the part before the first dot is trimmed, so "host.example.com" gives "host".
        // Inputs returned unchanged earlier are not trimmed.
        return s.substring(0, x).trim();
    }
}
