// Stand-in for the host framework's class of the same name (not the real one): a transaction's operations, its
// position, its commit time and the time the host read it.
package oracle.goldengate.datasource;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DsTransaction implements Iterable<DsOperation> {
  private static final DateTimeFormatter TS =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC);
  private final GGTranID tranID;
  private final Instant startTime;
  private final Instant readTime = Instant.now();
  private final List<DsOperation> ops = new ArrayList<>();

  public DsTransaction(GGTranID tranID, Instant startTime) {
    this.tranID = tranID;
    this.startTime = startTime;
  }

  static String format(Instant t) {
    return TS.format(t);
  }

  public void addOperation(DsOperation op) {
    op.setTransaction(this);
    ops.add(op);
  }

  public List<DsOperation> getOperations() {
    return ops;
  }

  @Override
  public Iterator<DsOperation> iterator() {
    return ops.iterator();
  }

  public int getSize() {
    return ops.size();
  }

  public GGTranID getTranID() {
    return tranID;
  }

  public String getStartTxTimeAsString() {
    return format(startTime);
  }

  public Instant getReadTime() {
    return readTime;
  }

  public String getReadTimeAsString() {
    return format(readTime);
  }

  public boolean getIncludeTokens() {
    for (DsOperation op : ops) {
      if (op.getIncludeTokens()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Transaction pos=" + tranID + " time=" + getStartTxTimeAsString() + " ops=" + ops.size());
    for (DsOperation op : ops) {
      sb.append('\n').append(op);
    }
    return sb.toString();
  }
}
