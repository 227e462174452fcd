// Stand-in for the host framework's class of the same name (not the real one): a column of an operation, with its
// before and after images; a column with neither is missing.
package oracle.goldengate.datasource;

public abstract class DsColumn {
  public abstract DsColumnValue getBefore();

  public abstract DsColumnValue getAfter();

  public boolean isMissing() {
    return getBefore() == null && getAfter() == null;
  }

  public String getBeforeValue() {
    return getBefore() == null ? null : getBefore().getValue();
  }

  public String getAfterValue() {
    return getAfter() == null ? null : getAfter().getValue();
  }
}
