// Stand-in for the host framework's class of the same name (not the real one): a table's name as
// [CATALOG.]SCHEMA.TABLE.
package oracle.goldengate.datasource.meta;

public class TableName {
  private final String original;
  private final String catalog;
  private final String schema;
  private final String table;

  public TableName(String original) {
    this.original = original;
    String[] p = original.split("\\.");
    table = p[p.length - 1];
    schema = p.length > 1 ? p[p.length - 2] : null;
    catalog = p.length > 2 ? p[p.length - 3] : null;
  }

  public String getOriginalName() {
    return original;
  }

  public String getShortName() {
    return table;
  }

  public String getSchemaName() {
    return schema;
  }

  public String getCatalogName() {
    return catalog;
  }

  public boolean hasCatalogName() {
    return catalog != null;
  }

  @Override
  public String toString() {
    return original;
  }
}
