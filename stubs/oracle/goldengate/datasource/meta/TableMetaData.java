// Stand-in for the host framework's class of the same name (not the real one): a table's name and columns.
package oracle.goldengate.datasource.meta;

import java.util.ArrayList;
import java.util.List;

public class TableMetaData {
  private final TableName name;
  private final List<ColumnMetaData> columns;

  public TableMetaData(TableName name, List<ColumnMetaData> columns) {
    this.name = name;
    this.columns = columns;
  }

  public TableName getTableName() {
    return name;
  }

  public int getNumColumns() {
    return columns.size();
  }

  public ColumnMetaData getColumnMetaData(int i) {
    return columns.get(i);
  }

  public String getColumnName(int i) {
    return columns.get(i).getColumnName();
  }

  /** The index of the named column, ignoring case; -1 when the table has none. */
  public int getColumnIndex(String columnName) {
    for (ColumnMetaData c : columns) {
      if (c.getColumnName().equalsIgnoreCase(columnName)) {
        return c.getIndex();
      }
    }
    return -1;
  }

  public List<ColumnMetaData> getKeyColumns() {
    List<ColumnMetaData> keys = new ArrayList<>();
    for (ColumnMetaData c : columns) {
      if (c.isKeyCol()) {
        keys.add(c);
      }
    }
    return keys;
  }

  @Override
  public String toString() {
    return name + " " + columns;
  }
}
