// Stand-in for the host framework's class of the same name (not the real one): text helpers for log lines.
package oracle.goldengate.util;

import java.util.Arrays;
import java.util.Collection;

public final class Convert {
  private Convert() {}

  /** The first max characters of s, marked when cut. */
  public static String getSummary(String s, int max) {
    if (s == null || s.length() <= max) {
      return s;
    }
    return s.substring(0, max) + "...(" + s.length() + " chars)";
  }

  public static String arrayToString(Object[] a) {
    return a == null ? "null" : Arrays.toString(a);
  }

  public static String listToString(Collection<?> c) {
    return c == null ? "null" : c.toString();
  }
}
