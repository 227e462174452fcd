// Stand-in for the host framework's type of the same name (not the real one): the calls a delivery host makes on a
// handler.
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

public interface DataSourceListener {
  void init(DsConfiguration conf, DsMetaData metaData);

  GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx);

  GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op);

  GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx);

  GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx);

  void groupStart(GGTranID id, int flags);

  void groupEnd(GGTranID id, int flags);

  int groupPrepare(GGTranID id);

  void groupCommit(GGTranID id, boolean onePhase);

  void groupRollback(GGTranID id);

  void destroy();

  String reportStatus();

  String getDescription();
}
