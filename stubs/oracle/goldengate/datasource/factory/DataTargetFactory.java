// Stand-in for the host framework's class of the same name (not the real one): creates one data target over its
// settings, starts it, and closes it at shutdown.
package oracle.goldengate.datasource.factory;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.GGDataTarget;
import oracle.goldengate.datasource.meta.DsMetaData;

public abstract class DataTargetFactory {
  private final DataSourceConfig config;
  private final DsMetaData metaData = new DsMetaData();
  private GGDataTarget dataTarget;

  protected DataTargetFactory(DataSourceConfig config) {
    this.config = config;
  }

  public DataSourceConfig getConfig() {
    return config;
  }

  public DsMetaData getMetaData() {
    return metaData;
  }

  protected abstract GGDataTarget createDataTarget();

  /** Creates and starts the target. */
  protected void initDataTarget() {
    dataTarget = createDataTarget();
    dataTarget.start();
  }

  public synchronized GGDataTarget getDataTarget() {
    if (dataTarget == null) {
      initDataTarget();
    }
    return dataTarget;
  }

  public synchronized void shutdown() {
    if (dataTarget != null) {
      dataTarget.close();
    }
  }
}
