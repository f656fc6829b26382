/*
 * String helpers for display and search: counting and replacing a character, capitalizing, simple
 * singular forms, building initials for name-search hints, and formatting numbers with comma
 * thousands separators. The trim overloads show zero as an empty string and send numbers through
 * format and insertThousandsChar. extractInitials feeds searchHintInitials, and main prints sample
 * hints.
 */
package ca.aldevan.util;

public class Strings {

  public static int countChar(String s, char c) {
    int count = 0;
    for (char ch : s.toCharArray()) {
      if (ch == c) {
        count++;
      }
    }
    return count;
  }

  /**
   * Uppercases only the first character; null and "" are returned unchanged.
   */
  public static String capitalize(String s) {
    if (s == null || "".equals(s)) {
      return s;
    } else {
      return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
  }

  /**
   * The two fixed irregular forms keep the input's leading case, so "People" gives "Person" and
   * "Business processes" gives "Business process"; otherwise one trailing lowercase 's' is dropped
   * when length exceeds 1, so "s" stays and "bus" gives "bu".
   */
  public static String dePluralize(String s) {
    if ("people".equalsIgnoreCase(s)) {
      s = s.charAt(0) + "erson";
    } else if ("business processes".equalsIgnoreCase(s)) {
      s = s.substring(0, 10) + "rocess";
    } else if (s != null && s.length() > 1 && s.charAt(s.length() - 1) == 's') {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  public static String replace(String s, char toReplace, String replacement) {
    if (s == null || "".equals(s)) {
      return s;
    } else {
      StringBuilder buf = new StringBuilder(s.length() * 2);
      for (char c : s.toCharArray()) {
        if (c == toReplace) {
          buf.append(replacement);
        } else {
          buf.append(c);
        }
      }
      return buf.toString();
    }
  }

  /**
   * Returns {all initials of both names, first initial of first name plus last initial of last
   * name}, with the second set to null when the two are equal. "H. Rhys" "Davies" gives {"HRD",
   * "HD"}, while "Mae" "West" gives {"MW", null}.
   */
  public static String[] extractInitials(String firstName, String lastName) {
    String[] first = extractInitials(firstName);
    String[] last = extractInitials(lastName);
    String firstLast = first[1] + last[2];
    String all = first[0] + last[0];
    if (firstLast.equals(all)) {
      return new String[]{all, null};
    } else {
      return new String[]{all, firstLast};
    }
  }

  /**
   * Splits only on periods and whitespace, so hyphens and apostrophes stay inside a token and
   * "Mary-Ellen" gives "M". Empty tokens from ". " are skipped. Slot 0 holds all initials, slot 1
   * the first and slot 2 the last.
   */
  private static String[] extractInitials(String name) {
    String[] result = new String[3];
    StringBuilder buf = new StringBuilder();
    String[] toks = name.split("[\\.\\p{Space}]");
    for (String s : toks) {
      if (s != null && s.length() > 0) {
        String initial = "" + Character.toUpperCase(s.charAt(0));
        buf.append(initial);
        if (result[1] == null) {
          result[1] = initial;
        }
        result[2] = initial;
      }
    }
    result[0] = buf.toString();
    return result;
  }

  /**
   * Returns all initials, followed by a space and the first-last pair when they differ: "Batman"
   * "van den Cave" gives "BVDC BC".
   */
  public static String searchHintInitials(String firstName, String lastName) {
    String[] result = extractInitials(firstName, lastName);
    if (result[1] == null) {
      return result[0];
    } else {
      return result[0] + " " + result[1];
    }
  }

  /**
   * The numeric trim overloads turn zero into "" for blank display cells; ints and longs get
   * separators, so 1234567 gives "1,234,567".
   */
  public static String trim(byte b) {
    return b == 0 ? "" : Integer.toString(b);
  }

  public static String trim(int i) {
    return i == 0 ? "" : insertThousandsChar(Integer.toString(i), ',');
  }

  public static String trim(long l) {
    return l == 0 ? "" : insertThousandsChar(Long.toString(l), ',');
  }

  public static String trim(double d) {
    return d == 0 ? "" : format(d);
  }

  /**
   * Double, Long and Integer go to the numeric overloads; other types, Byte included, use trimmed
   * toString, so a zero Byte gives "0". A trailing "00:00:00.0" is cut, which leaves the date and
   * a space for a midnight timestamp. null gives "".
   */
  public static String trim(Object o) {
    if (o != null) {
      if (o instanceof Double) {
        return trim(((Double) o).doubleValue());
      } else if (o instanceof Long) {
        return trim(((Long) o).longValue());
      } else if (o instanceof Integer) {
        return trim(((Integer) o).intValue());
      } else {
        String s = o.toString();
        if (s != null) {
          s = s.trim();
          if (s.endsWith("00:00:00.0")) {
            s = s.substring(0, s.length() - 10);
          }
          return s;
        }
      }
    }
    return "";
  }

  /**
   * Rounds to two decimals with Math.round(d*100) and drops trailing zeros: 1234.5 gives
   * "1,234.5", 0.05 gives "0.05" and 2.0 gives "2". The sign is split off first so l/100 and l%100
   * work on a non-negative value.
   */
  public static String format(double d) {
    d *= 100;
    long l = Math.round(d);
    StringBuilder buf = new StringBuilder();
    if (l < 0) {
      buf.append('-');
      l = -l;
    }
    buf.append(l / 100);
    l %= 100;
    if (l != 0) {
      buf.append('.');
      // A single-digit fraction such as 5 needs a leading 0; a fraction such as 50 is shortened to
      // 5.
      if (l < 10) {
        buf.append('0');
      }
      if (l % 10 == 0) {
        buf.append(l / 10);
      } else {
        buf.append(l);
      }
    }
    return insertThousandsChar(buf.toString(), ',');
  }

  /**
   * Groups the integer part in threes, keeping a leading '-' and everything from the first '.'
   * onward. Null or blank input is returned as given. For "-1234567.89" the digits have length 7,
   * so the groups are "1", "234", "567", giving "-1,234,567.89".
   */
  public static String insertThousandsChar(String num, char thousandsChar) {
    String s = num != null ? num.trim() : "";
    if ("".equals(s)) {
      return num;
    }
    String decimal = "";
    int x = s.indexOf('.');
    if (x >= 0) {
      decimal = s.substring(x);
      s = s.substring(0, x);
    }
    StringBuilder buf = new StringBuilder();
    if (s.startsWith("-")) {
      buf.append('-');
      s = s.substring(1);
    }
    int len = s.length();
    int pos = 0;
    // The first group takes the leftover len%3 digits, or a full three when len is a multiple of
    // 3.
    int commaPos = len % 3 == 0 ? 3 : len % 3;
    while (pos < len) {
      buf.append(s.substring(pos, commaPos));
      if (commaPos < len) {
        buf.append(thousandsChar);
      }
      pos = commaPos;
      commaPos += 3;
    }
    buf.append(decimal);
    return buf.toString();
  }

  /**
   * Converts a Double (rounded with Math.round), an Integer or a Long to long; null gives 0, and
   * any other type, String included, throws NumberFormatException.
   */
  public static long toPrimitive(Object o) {
    if (o == null) {
      return 0;
    } else if (o instanceof Double) {
      return Math.round(((Double) o).doubleValue());
    } else if (o instanceof Integer) {
      return ((Integer) o).intValue();
    } else if (o instanceof Long) {
      return ((Long) o).longValue();
    } else {
      throw new NumberFormatException("not a number: " + o.getClass());
    }
  }

  /**
   * Prints hints for sample names that cover multi-word surnames, hyphens, apostrophes and dotted
   * initials.
   */
  public static void main(String[] args) {
    String s1 = "Mae";
    String s2 = "West";
    System.out.println(s1 + " " + s2 + " = [" + searchHintInitials(s1, s2) + "]");
    s1 = "Batman";
    s2 = "van den Cave";
    System.out.println(s1 + " " + s2 + " = [" + searchHintInitials(s1, s2) + "]");
    s1 = "Jesus Christ";
    s2 = "Superstar";
    System.out.println(s1 + " " + s2 + " = [" + searchHintInitials(s1, s2) + "]");
    s1 = "Mary-Ellen";
    s2 = "O'Malley";
    System.out.println(s1 + " " + s2 + " = [" + searchHintInitials(s1, s2) + "]");
    s1 = "H. Rhys";
    s2 = "Davies";
    System.out.println(s1 + " " + s2 + " = [" + searchHintInitials(s1, s2) + "]");
    s1 = "Julius W.R.G";
    s2 = "Davies";
    System.out.println(s1 + " " + s2 + " = [" + searchHintInitials(s1, s2) + "]");
  }
}
