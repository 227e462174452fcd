// Stand-in for the host framework's class of the same name (not the real one): a column's name, position, type and
// whether it is part of the key.
package oracle.goldengate.datasource.meta;

public class ColumnMetaData {
  private final String name;
  private final int index;
  private final DsType type;
  private final boolean key;

  public ColumnMetaData(String name, int index, int jdbcType, boolean key) {
    this.name = name;
    this.index = index;
    this.type = new DsType(jdbcType);
    this.key = key;
  }

  public String getColumnName() {
    return name;
  }

  public int getIndex() {
    return index;
  }

  public DsType getDataType() {
    return type;
  }

  public boolean isKeyCol() {
    return key;
  }

  @Override
  public String toString() {
    return name + " " + type + (key ? " key" : "");
  }
}
