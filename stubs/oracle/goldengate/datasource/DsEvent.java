// Stand-in for the host framework's class of the same name (not the real one): the event that goes with each call
// to a handler; its source is what the host is processing.
package oracle.goldengate.datasource;

import java.util.EventObject;

public class DsEvent extends EventObject {
  public DsEvent(Object source) {
    super(source);
  }
}
