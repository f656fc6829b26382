package ca.aldevan.util;

public class Bytes {

    /**
     * The unsigned value, 0 to 255.
     */
    public static int toInt(byte b) {
        return b & 0xFF;
    }
}
