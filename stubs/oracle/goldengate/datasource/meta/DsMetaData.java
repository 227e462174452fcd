// Stand-in for the host framework's class of the same name (not the real one): the tables the host knows, by name.
package oracle.goldengate.datasource.meta;

import java.util.LinkedHashMap;
import java.util.Map;

public class DsMetaData {
  private final Map<String, TableMetaData> tables = new LinkedHashMap<>();

  public void addTableMetaData(TableMetaData t) {
    tables.put(t.getTableName().getOriginalName(), t);
  }

  public TableMetaData getTableMetaData(String name) {
    return tables.get(name);
  }

  @Override
  public String toString() {
    return "DsMetaData " + tables.keySet();
  }
}
