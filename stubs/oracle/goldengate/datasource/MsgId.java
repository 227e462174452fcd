// Stand-in for the host framework's type of the same name (not the real one): the id the capture process keeps
// for a message.
package oracle.goldengate.datasource;

public interface MsgId {
  Object getID();
}
