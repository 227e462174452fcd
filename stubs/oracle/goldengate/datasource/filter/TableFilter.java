// Stand-in for the host framework's class of the same name (not the real one): keeps the tables of an include
// list, or drops those of an exclude list (comma separated names, '*' matching any text, case ignored).
package oracle.goldengate.datasource.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.goldengate.datasource.TxOpMode;

public class TableFilter {
  private List<Pattern> include;
  private List<Pattern> exclude;
  private String mode;

  private static List<Pattern> patterns(String list) {
    List<Pattern> ps = new ArrayList<>();
    for (String name : list.split(",")) {
      if (!name.trim().isEmpty()) {
        ps.add(Pattern.compile(Pattern.quote(name.trim()).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE));
      }
    }
    return ps;
  }

  private static boolean matches(List<Pattern> ps, String table) {
    for (Pattern p : ps) {
      if (p.matcher(table).matches()) {
        return true;
      }
    }
    return false;
  }

  public void setInclude(String list) {
    include = patterns(list);
  }

  public void setExclude(String list) {
    exclude = patterns(list);
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public void setMode(TxOpMode mode) {
    setMode(mode.toString());
  }

  public boolean accept(String table) {
    return (include == null || matches(include, table)) && (exclude == null || !matches(exclude, table));
  }

  @Override
  public String toString() {
    return "TableFilter [include=" + include + ", exclude=" + exclude + ", mode=" + mode + "]";
  }
}
