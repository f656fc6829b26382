/*
 * Removes trailing copies of one character from a string.
 */
package ca.aldevan.util;

public class Strip {
  public static String right(String s, char charToStrip) {
    int pos = s.length() - 1;
    while (pos >= 0 && s.charAt(pos) == charToStrip) {
      pos--;
    }
    return s.substring(0, pos + 1);
  }
}
