/*
 * Removes XML comments by copying only the text outside each "<!--" and its next "-->"; an
 * unclosed comment drops everything up to the end.
 */
package ca.aldevan.util;

public class XML {
  public static String stripComments(String xml) {
    StringBuilder buf = new StringBuilder(xml.length());
    int pos = 0;
    int x = xml.indexOf("<!--");
    while (x >= 0) {
      int y = xml.indexOf("-->", x);
      if (y < 0) {
        y = xml.length();
      }
      if (x - pos > 0) {
        buf.append(xml.substring(pos, x));
      }
      // Skips the three-character terminator; when no "-->" exists, y is the length, so pos lands
      // past the end and no tail is appended.
      pos = y + 3;
      if (pos < xml.length()) {
        x = xml.indexOf("<!--", pos);
      } else {
        x = -1;
      }
    }
    if (pos < xml.length()) {
      buf.append(xml.substring(pos));
    }
    return buf.toString();
  }

  public static void main(String[] args) {
    String testXML = "<abc>.<!-- xyz -->..<!-->1<!--->2<!---->3<!--9-->4<!--87-->5 \n<ho>...[<!--\nhmmm\n-->]...</ho>\n<bo name='flo'> </bo>[<!-- </end>\n";
    System.out.println(testXML);
    System.out.println("---------------");
    System.out.println(stripComments(testXML));
  }
}
