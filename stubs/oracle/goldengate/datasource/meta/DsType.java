// Stand-in for the host framework's class of the same name (not the real one): a column's data type, as a
// java.sql.Types value.
package oracle.goldengate.datasource.meta;

import java.sql.JDBCType;

public class DsType {
  private final int jdbcType;

  public DsType(int jdbcType) {
    this.jdbcType = jdbcType;
  }

  public int getJDBCType() {
    return jdbcType;
  }

  @Override
  public String toString() {
    return JDBCType.valueOf(jdbcType).getName();
  }
}
