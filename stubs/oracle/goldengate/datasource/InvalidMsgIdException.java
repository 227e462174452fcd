// Stand-in for the host framework's class of the same name (not the real one): a message whose id can't be made.
package oracle.goldengate.datasource;

import oracle.goldengate.util.GGException;

public class InvalidMsgIdException extends GGException {
  public InvalidMsgIdException(String msg) {
    super(msg);
  }
}
