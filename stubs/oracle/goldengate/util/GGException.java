// Stand-in for the host framework's class of the same name (not the real one): the unchecked error the framework throws.
package oracle.goldengate.util;

public class GGException extends RuntimeException {
  public GGException(String msg) {
    super(msg);
  }

  public GGException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
