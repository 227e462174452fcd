// Example host input: reads the transactions file that the delivery host and data target examples feed to the
// code. One statement a line; '#' starts a comment:
//   table NAME COLUMN:TYPE[:key] ...       a table; TYPE is a java.sql.JDBCType name (INTEGER, VARCHAR, DECIMAL...)
//   begin [COMMIT-TIME]                    a transaction; the time as 2026-12-18T10:00:00Z, now when left out
//   insert|update|delete NAME COL=VALUE ... an operation; VALUE may be 'quoted', NULL is SQL NULL, and a column left
//                                          out is missing; delete gives the key columns' before values
//   token KEY=VALUE ...                    user tokens of the operation above
//   commit | rollback                      ends the transaction
// Positions are the line numbers: trail file 0, RBA = line.
package examples;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.JDBCType;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.goldengate.datasource.DsColumnComposite;
import oracle.goldengate.datasource.DsColumnValue;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

public class Transactions {
  private static final Pattern PAIR = Pattern.compile("(\\S+?)=('([^']*)'|\\S*)");

  /** One transaction as read: its operations and whether it ends in commit. */
  public static class Txn {
    final GGTranID id;
    final Instant time;
    final List<DsOperation> ops = new ArrayList<>();
    boolean commit;

    Txn(GGTranID id, Instant time) {
      this.id = id;
      this.time = time;
    }

    /** The transaction the host hands on, holding the operations that pass. */
    public DsTransaction build(Predicate<DsOperation> accept) {
      DsTransaction tx = new DsTransaction(id, time);
      for (DsOperation op : ops) {
        if (accept.test(op)) {
          tx.addOperation(op);
        }
      }
      return tx;
    }
  }

  public final DsMetaData meta = new DsMetaData();
  public final List<Txn> txns = new ArrayList<>();

  public Transactions(String file) throws IOException {
    List<String> lines = Files.readAllLines(Paths.get(file));
    Txn txn = null;
    DsOperation op = null;
    for (int n = 1; n <= lines.size(); n++) {
      String line = lines.get(n - 1).replaceAll("^\\s*#.*", "").trim();
      String[] w = line.split("\\s+", 3);
      String rest = w.length > 2 ? w[2] : "";
      try {
        switch (w[0]) {
          case "":
            break;
          case "table":
            List<ColumnMetaData> cols = new ArrayList<>();
            for (String c : rest.split("\\s+")) {
              String[] p = c.split(":");
              cols.add(new ColumnMetaData(p[0], cols.size(), JDBCType.valueOf(p[1].toUpperCase()).getVendorTypeNumber(),
                  p.length > 2 && p[2].equalsIgnoreCase("key")));
            }
            meta.addTableMetaData(new TableMetaData(new TableName(w[1]), cols));
            break;
          case "begin":
            txn = new Txn(new GGTranID(0, n), w.length > 1 ? Instant.parse(w[1]) : Instant.now());
            txns.add(txn);
            break;
          case "insert":
          case "update":
          case "delete":
            TableMetaData t = meta.getTableMetaData(w[1]);
            if (t == null) {
              throw new IllegalArgumentException("unknown table " + w[1]);
            }
            DsOperation.OpType type = DsOperation.OpType.valueOf(w[0].toUpperCase());
            op = new DsOperation(type, t, new GGTranID(0, n), txn.time);
            for (Matcher m = PAIR.matcher(rest); m.find();) {
              int i = t.getColumnIndex(m.group(1));
              if (i < 0) {
                throw new IllegalArgumentException("no column " + m.group(1) + " in " + w[1]);
              }
              String v = m.group(3) != null ? m.group(3) : "NULL".equals(m.group(2)) ? null : m.group(2);
              DsColumnValue value = new DsColumnValue(v);
              op.setColumn(i, type.isDelete() ? new DsColumnComposite(value, null) : new DsColumnComposite(null, value));
            }
            txn.ops.add(op);
            break;
          case "token":
            for (Matcher m = PAIR.matcher(line.substring(5)); m.find();) {
              op.addToken(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
            }
            break;
          case "commit":
          case "rollback":
            txn.commit = w[0].equals("commit");
            txn = null;
            break;
          default:
            throw new IllegalArgumentException("unknown statement '" + w[0] + "'");
        }
      } catch (RuntimeException e) {
        throw new IllegalArgumentException(file + ":" + n + ": " + e.getMessage(), e);
      }
    }
  }
}
