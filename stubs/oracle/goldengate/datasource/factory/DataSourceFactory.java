// Stand-in for the host framework's class of the same name (not the real one): creates one data source over its
// settings, starts it, and closes it at shutdown.
package oracle.goldengate.datasource.factory;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.meta.DsMetaData;

public abstract class DataSourceFactory {
  private final DataSourceConfig config;
  private final DsMetaData metaData = new DsMetaData();
  private GGDataSource dataSource;

  protected DataSourceFactory(DataSourceConfig config) {
    this.config = config;
  }

  public DataSourceConfig getConfig() {
    return config;
  }

  public DsMetaData getMetaData() {
    return metaData;
  }

  protected abstract GGDataSource createDataSource();

  public synchronized GGDataSource getDataSource() {
    if (dataSource == null) {
      dataSource = createDataSource();
      dataSource.start();
    }
    return dataSource;
  }

  public synchronized void shutdown() {
    if (dataSource != null) {
      dataSource.close();
    }
  }
}
