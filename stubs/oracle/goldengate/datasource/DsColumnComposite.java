// Stand-in for the host framework's class of the same name (not the real one): a column's before and after images,
// either of which may be absent.
package oracle.goldengate.datasource;

public class DsColumnComposite extends DsColumn {
  private final DsColumnValue before;
  private final DsColumnValue after;

  public DsColumnComposite(DsColumnValue before, DsColumnValue after) {
    this.before = before;
    this.after = after;
  }

  @Override
  public DsColumnValue getBefore() {
    return before;
  }

  @Override
  public DsColumnValue getAfter() {
    return after;
  }

  public boolean hasAfterValue() {
    return after != null;
  }

  @Override
  public String toString() {
    return isMissing() ? "(missing)" : String.valueOf(after != null ? after : before);
  }
}
