// Stand-in for the host framework's class of the same name (not the real one): the base of a data source, with
// its settings, metadata and counters.
package oracle.goldengate.datasource;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import oracle.goldengate.datasource.meta.DsMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataSource implements GGDataSource {
  private static final Logger logger = LoggerFactory.getLogger(AbstractDataSource.class);
  private final DataSourceConfig config;
  private final DsMetaData metaData;
  private boolean started = false;
  protected final Stats stats = new Stats();

  protected AbstractDataSource(DataSourceConfig config, DsMetaData meta) {
    this.config = config;
    this.metaData = meta;
  }

  public DataSourceConfig getConfig() {
    return config;
  }

  public DsMetaData getMetaData() {
    return metaData;
  }

  @Override
  public String getName() {
    return getClass().getSimpleName();
  }

  @Override
  public void start() {
    started = true;
    logger.info("started " + getName());
  }

  @Override
  public void close() {
    started = false;
    logger.info("closed " + getName() + ": " + stats);
  }

  @Override
  public String getStatusReport() {
    return getName() + (started ? " (started): " : " (stopped): ") + stats;
  }

  @Override
  public String toString() {
    return getName();
  }

  /** Counts of messages received and sent on, and the time spent waiting, processing and making ids. */
  public static class Stats {
    private final AtomicLong opRecv = new AtomicLong(), txRecv = new AtomicLong(), opSent = new AtomicLong(),
        txSent = new AtomicLong(), waitNanos = new AtomicLong(), processNanos = new AtomicLong(),
        seqIdNanos = new AtomicLong();
    private long startMillis = 0;
    private boolean ignoreWarnings = false;

    public synchronized void start() {
      if (startMillis == 0) {
        startMillis = System.currentTimeMillis();
      }
    }

    public void opRecv() {
      opRecv.incrementAndGet();
    }

    public void txRecv() {
      txRecv.incrementAndGet();
    }

    public void opSent() {
      opSent.incrementAndGet();
    }

    public void txSent() {
      txSent.incrementAndGet();
    }

    public long getOpRecv() {
      return opRecv.get();
    }

    public long getOpSent() {
      return opSent.get();
    }

    public void addToSeqIdGeneration(long startNanos) {
      seqIdNanos.addAndGet(System.nanoTime() - startNanos);
    }

    public void addToWaitingTimeNano(long startNanos) {
      waitNanos.addAndGet(System.nanoTime() - startNanos);
    }

    public void addToProcessingTimeNano(long startNanos) {
      processNanos.addAndGet(System.nanoTime() - startNanos);
    }

    /** Whether to leave out the warning about messages received but not yet sent on. */
    public void ignoreStatsWarnings(boolean b) {
      ignoreWarnings = b;
    }

    @Override
    public String toString() {
      long pending = opRecv.get() - opSent.get();
      return "ops received=" + opRecv + ", tx received=" + txRecv + ", ops sent=" + opSent + ", tx sent=" + txSent
          + ", waiting=" + TimeUnit.NANOSECONDS.toMillis(waitNanos.get()) + " ms, processing="
          + TimeUnit.NANOSECONDS.toMillis(processNanos.get()) + " ms, id generation="
          + TimeUnit.NANOSECONDS.toMillis(seqIdNanos.get()) + " ms"
          + (!ignoreWarnings && pending > 0 ? " [warning: " + pending + " received, not sent]" : "");
    }
  }
}
