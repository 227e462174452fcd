// Stand-in for the host framework's class of the same name (not the real one): turns each operation into text.
// "json*" and "delimitedtext" get their own rendering, a name with a dot is a formatter class to load, and every
// other format name gets the plain rendering.
package oracle.goldengate.datasource.format;

import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.util.Util;

public abstract class DsFormatter {

  public static DsFormatter forName(String format) {
    if (format.contains(".")) {
      return (DsFormatter) Util.newInstance(format);
    }
    return format.startsWith("json") ? new JsonFormatter()
        : "delimitedtext".equals(format) ? new DelimitedFormatter() : new PlainFormatter();
  }

  /** The text of one operation. */
  public abstract String format(DsTransaction tx, DsOperation op, TableMetaData meta);

  public NgFormattedData createNgFormattedData() {
    return new NgFormattedData();
  }

  public void formatOp(DsTransaction tx, DsOperation op, TableMetaData meta, NgFormattedData data) {
    data.add(format(tx, op, meta).getBytes(StandardCharsets.UTF_8));
  }

  /** The image a row's column shows: the after image, or the before image of a delete. */
  protected static DsColumn image(DsOperation op, int i) {
    DsColumn c = op.getColumn(i);
    return c.getAfter() != null ? c.getAfter() : c.getBefore();
  }

  public static class PlainFormatter extends DsFormatter {
    @Override
    public String format(DsTransaction tx, DsOperation op, TableMetaData meta) {
      StringBuilder sb = new StringBuilder(op.getSqlType()).append(' ').append(op.getTableName())
          .append(" at ").append(op.getTimestampAsString()).append(" pos=").append(op.getPosition()).append('\n');
      for (int i = 0; i < op.getNumColumns(); i++) {
        DsColumn c = image(op, i);
        if (c != null) {
          sb.append("  ").append(meta.getColumnName(i)).append(": ").append(c).append('\n');
        }
      }
      return sb.toString();
    }
  }

  public static class JsonFormatter extends DsFormatter {
    @Override
    public String format(DsTransaction tx, DsOperation op, TableMetaData meta) {
      JsonObjectBuilder row = Json.createObjectBuilder();
      for (int i = 0; i < op.getNumColumns(); i++) {
        DsColumn c = image(op, i);
        if (c != null && c.getAfterValue() == null) {
          row.addNull(meta.getColumnName(i));
        } else if (c != null) {
          row.add(meta.getColumnName(i), c.getAfterValue());
        }
      }
      return Json.createObjectBuilder().add("table", op.getTableName().getOriginalName())
          .add("op_type", op.getSqlType().substring(0, 1)).add("op_ts", op.getTimestampAsString())
          .add("pos", op.getPosition()).add(op.getOperationType().isDelete() ? "before" : "after", row)
          .build().toString() + "\n";
    }
  }

  public static class DelimitedFormatter extends DsFormatter {
    @Override
    public String format(DsTransaction tx, DsOperation op, TableMetaData meta) {
      StringBuilder sb = new StringBuilder(op.getSqlType().substring(0, 1)).append(';').append(op.getTableName())
          .append(';').append(op.getTimestampAsString()).append(';').append(op.getPosition());
      for (int i = 0; i < op.getNumColumns(); i++) {
        DsColumn c = image(op, i);
        sb.append(';').append(c == null ? "" : c.toString());
      }
      return sb.append('\n').toString();
    }
  }
}
