// Stand-in for the host framework's type of the same name (not the real one): whether a handler works per
// operation or per transaction.
package oracle.goldengate.datasource;

public enum TxOpMode {
  op("operation mode"), tx("transaction mode");

  private final String description;

  TxOpMode(String description) {
    this.description = description;
  }

  public boolean isOperationMode() {
    return this == op;
  }

  public boolean isTransactionMode() {
    return this == tx;
  }

  public String getDescription() {
    return description;
  }
}
