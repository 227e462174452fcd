// Stand-in for the host framework's class of the same name (not the real one): an insert, update or delete on a
// table, with its columns, tokens, position and time.
package oracle.goldengate.datasource;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

public class DsOperation {
  public enum OpType {
    INSERT, UPDATE, DELETE;

    public boolean isDelete() {
      return this == DELETE;
    }
  }

  /** Where the operation stands in its transaction. */
  public enum TxState {
    BEGIN(0, "B"), MIDDLE(1, "M"), END(2, "E"), WHOLE(3, "W");

    private final int state;
    private final String c;

    TxState(int state, String c) {
      this.state = state;
      this.c = c;
    }

    public int getState() {
      return state;
    }

    public String getChar() {
      return c;
    }
  }

  private final OpType type;
  private final TableMetaData table;
  private final GGTranID position;
  private final Instant timestamp;
  private final DsColumn[] columns;
  private final Map<String, DsToken> tokens = new LinkedHashMap<>();
  private DsTransaction tx;

  /** An operation whose columns are all missing until set. */
  public DsOperation(OpType type, TableMetaData table, GGTranID position, Instant timestamp) {
    this.type = type;
    this.table = table;
    this.position = position;
    this.timestamp = timestamp;
    this.columns = new DsColumn[table.getNumColumns()];
    for (int i = 0; i < columns.length; i++) {
      columns[i] = new DsColumnComposite(null, null);
    }
  }

  void setTransaction(DsTransaction tx) {
    this.tx = tx;
  }

  public void setColumn(int i, DsColumn c) {
    columns[i] = c;
  }

  public void addToken(String key, String value) {
    tokens.put(key, new DsToken(key, value));
  }

  public OpType getOperationType() {
    return type;
  }

  public String getSqlType() {
    return type.name();
  }

  public TableMetaData getTableMetaData() {
    return table;
  }

  public TableName getTableName() {
    return table.getTableName();
  }

  public int getNumColumns() {
    return columns.length;
  }

  public DsColumn getColumn(int i) {
    return columns[i];
  }

  public Map<String, DsToken> getTokens() {
    return tokens;
  }

  public boolean getIncludeTokens() {
    return !tokens.isEmpty();
  }

  public String getPosition() {
    return position.getPosition();
  }

  public GGTranID getTranID() {
    return tx.getTranID();
  }

  public Instant getReadTime() {
    return tx.getReadTime();
  }

  public Instant getTimestamp() {
    return timestamp;
  }

  public String getTimestampAsString() {
    return DsTransaction.format(timestamp);
  }

  public TxState getTxState() {
    List<DsOperation> ops = tx.getOperations();
    int i = ops.indexOf(this);
    return ops.size() == 1 ? TxState.WHOLE : i == 0 ? TxState.BEGIN : i == ops.size() - 1 ? TxState.END : TxState.MIDDLE;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(type + " " + getTableName() + " pos=" + getPosition() + " {");
    for (int i = 0; i < columns.length; i++) {
      sb.append(i == 0 ? "" : ", ").append(table.getColumnName(i)).append('=').append(columns[i]);
    }
    return sb.append('}').append(tokens.isEmpty() ? "" : " tokens=" + tokens.values()).toString();
  }
}
