// Stand-in for the host framework's class of the same name (not the real one): an operation as handed to
// formatters and listeners, with its table's metadata and the settings.
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

public class Op {
  private final DsOperation op;
  private final TableMetaData meta;
  private final DsConfiguration config;

  public Op(DsOperation op, TableMetaData meta, DsConfiguration config) {
    this.op = op;
    this.meta = meta;
    this.config = config;
  }

  public DsOperation getOperation() {
    return op;
  }

  public TableMetaData getTableMeta() {
    return meta;
  }

  public TableName getTableName() {
    return op.getTableName();
  }

  public String getPosition() {
    return op.getPosition();
  }

  public String getTimestamp() {
    return op.getTimestampAsString();
  }

  public DsConfiguration getConfig() {
    return config;
  }
}
