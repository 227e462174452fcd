// Stand-in for the host framework's type of the same name (not the real one): makes the id of each message.
package oracle.goldengate.datasource;

public interface MsgIdFactory<T> {
  MsgId getNext(T msg);
}
