// Stand-in for the host framework's class of the same name (not the real one): one image of a column; a null
// value is SQL NULL.
package oracle.goldengate.datasource;

public class DsColumnValue extends DsColumn {
  private final String value;

  public DsColumnValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public boolean isValueNull() {
    return value == null;
  }

  @Override
  public DsColumnValue getBefore() {
    return this;
  }

  @Override
  public DsColumnValue getAfter() {
    return this;
  }

  @Override
  public String toString() {
    return value == null ? "NULL" : value;
  }
}
