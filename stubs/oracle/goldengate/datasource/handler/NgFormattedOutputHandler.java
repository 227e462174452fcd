// Stand-in for the host framework's class of the same name (not the real one): the base of a handler for the newer
// formats (delimitedtext by default), which may format each operation on its own in transaction mode, and counts
// the messages and bytes it writes.
package oracle.goldengate.datasource.handler;

import java.util.concurrent.atomic.AtomicLong;

import oracle.goldengate.datasource.TxOpMode;

public abstract class NgFormattedOutputHandler extends FormattedOutputHandler {
  private boolean formatPerOp = false;
  protected final HandlerMetric handlerMetric = new HandlerMetric();

  protected NgFormattedOutputHandler(TxOpMode mode) {
    super(mode, null, "delimitedtext");
  }

  public boolean getFormatPerOp() {
    return formatPerOp;
  }

  public void setFormatPerOp(boolean b) {
    formatPerOp = b;
  }

  @Override
  public String reportStatus() {
    return super.reportStatus() + ", " + handlerMetric;
  }

  public static class HandlerMetric {
    private final AtomicLong messages = new AtomicLong();
    private final AtomicLong bytes = new AtomicLong();

    public void addMessageBytes(long n) {
      messages.incrementAndGet();
      bytes.addAndGet(n);
    }

    @Override
    public String toString() {
      return "messages=" + messages + ", bytes=" + bytes;
    }
  }
}
