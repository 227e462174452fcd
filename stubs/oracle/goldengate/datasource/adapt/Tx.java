// Stand-in for the host framework's class of the same name (not the real one): a transaction as handed to
// formatters and listeners, with the metadata and settings that go with it.
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.meta.DsMetaData;

public class Tx {
  private final DsTransaction tx;
  private final DsMetaData meta;
  private final DsConfiguration config;

  public Tx(DsTransaction tx, DsMetaData meta, DsConfiguration config) {
    this.tx = tx;
    this.meta = meta;
    this.config = config;
  }

  public DsTransaction getTransaction() {
    return tx;
  }

  public GGTranID getTranID() {
    return tx.getTranID();
  }

  public DsMetaData getMetaData() {
    return meta;
  }

  public DsConfiguration getConfig() {
    return config;
  }
}
