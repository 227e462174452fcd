// Stand-in for the host framework's type of the same name (not the real one): a source of data for the capture
// process, and the status a handler answers each call with.
package oracle.goldengate.datasource;

public interface GGDataSource {
  enum Status { OK, ABEND }

  void start();

  void close();

  String getName();

  String getStatusReport();
}
