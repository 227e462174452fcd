// Stand-in for the host framework's class of the same name (not the real one): the base of a handler. It keeps the
// mode, name, settings, metadata, custom properties file, table filters, retry policy, the current transaction and
// operation, and counts what it is handed.
package oracle.goldengate.datasource;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.filter.TableFilter;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Util;
import oracle.goldengate.util.retry.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHandler implements DataSourceListener {
  private static final Logger logger = LoggerFactory.getLogger(AbstractHandler.class);
  private TxOpMode mode;
  private String name = getClass().getSimpleName();
  private DsConfiguration config;
  private DsMetaData metaData;
  private String customPropertiesFile;
  private Properties customProperties;
  private final List<TableFilter> filters = new ArrayList<>();
  private final RetryPolicy retryPolicy = new RetryPolicy(3, 1000);
  protected DsTransaction currentTx;
  private DsOperation currentOp;
  private long numTx, numRollbacks, numOps;

  protected AbstractHandler(TxOpMode mode) {
    this.mode = mode;
  }

  @Override
  public void init(DsConfiguration conf, DsMetaData metaData) {
    this.config = conf;
    this.metaData = metaData;
    if (customPropertiesFile != null) {
      customProperties = new Properties();
      try (Reader r = Util.loadResourceAsReader(customPropertiesFile, null)) {
        customProperties.load(r);
      } catch (Exception e) {
        throw new ConfigException("Unable to read custom properties file '" + customPropertiesFile + "': " + e, e);
      }
    }
    logger.info("init handler '" + name + "': " + getDescription());
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public TxOpMode getMode() {
    return mode;
  }

  public void setMode(TxOpMode mode) {
    this.mode = mode;
  }

  public boolean isOperationMode() {
    return mode.isOperationMode();
  }

  public DsConfiguration getConfig() {
    return config;
  }

  public DsMetaData getMetaData() {
    return metaData;
  }

  public void setCustomPropertiesFile(String file) {
    customPropertiesFile = file;
  }

  /** The properties of the custom properties file, or null when none is set. */
  public Properties getCustomProperties() {
    return customProperties;
  }

  public void addFilter(TableFilter f) {
    filters.add(f);
  }

  public List<TableFilter> getFilters() {
    return filters;
  }

  public RetryPolicy getRetryPolicy() {
    return retryPolicy;
  }

  public DsOperation getCurrentOp() {
    return currentOp;
  }

  @Override
  public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
    currentTx = tx;
    return GGDataSource.Status.OK;
  }

  @Override
  public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
    currentOp = op;
    numOps++;
    return GGDataSource.Status.OK;
  }

  @Override
  public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
    numTx++;
    return GGDataSource.Status.OK;
  }

  @Override
  public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
    numRollbacks++;
    return GGDataSource.Status.OK;
  }

  @Override
  public void groupStart(GGTranID id, int flags) {
    logger.debug("group start: " + id);
  }

  @Override
  public void groupEnd(GGTranID id, int flags) {
    logger.debug("group end: " + id);
  }

  @Override
  public int groupPrepare(GGTranID id) {
    logger.debug("group prepare: " + id);
    return 0;
  }

  @Override
  public void groupCommit(GGTranID id, boolean onePhase) {
    logger.debug("group commit: " + id);
  }

  @Override
  public void groupRollback(GGTranID id) {
    logger.debug("group rollback: " + id);
  }

  @Override
  public void destroy() {
    logger.info("destroy handler '" + name + "'");
  }

  @Override
  public String reportStatus() {
    return "handler '" + name + "': transactions committed=" + numTx + ", rolled back=" + numRollbacks
        + ", operations=" + numOps;
  }

  @Override
  public String getDescription() {
    return name + " (" + mode.getDescription() + ")";
  }
}
