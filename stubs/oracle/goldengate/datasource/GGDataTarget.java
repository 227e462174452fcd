// Stand-in for the host framework's type of the same name (not the real one): where the host saves transactions.
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

public interface GGDataTarget {
  void save(DsTransaction tx);

  void start();

  void close();

  String getName();

  String getStatusReport();

  DsMetaData getMetaData();
}
