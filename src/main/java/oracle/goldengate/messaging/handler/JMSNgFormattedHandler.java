/*
 * Sends change data as JMS text messages, with the formatter's output as the message body. Setters
 * keep configuration, mostly in a shared helper (msgH), and init merges the values that were set
 * into a property set before it builds the JMSSender and the shared byte buffer. transactionBegin
 * records transaction timestamps and position. In operation mode, or with per-operation
 * formatting, operationAdded delivers each formatted chunk as its own message; otherwise
 * transactionCommit joins all of a transaction's chunks into one message. Delivery goes through a
 * retry action that calls deliver, which turns the buffer into a message carrying GG_* properties.
 * Group prepare and rollback commit or roll back the JMS session.
 */
package oracle.goldengate.messaging.handler;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.datasource.filter.TableFilter;
import oracle.goldengate.datasource.handler.NgFormattedOutputHandler;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.messaging.JMSSender;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.InstanceCounter;
import oracle.goldengate.util.retry.RetryAction;
import oracle.goldengate.util.retry.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSNgFormattedHandler extends NgFormattedOutputHandler {

  private static final Logger logger = LoggerFactory.getLogger(JMSNgFormattedHandler.class);

  /**
   * Counts live handler instances: the constructor increments it and destroy decrements it.
   */
  private static final InstanceCounter counter =
      new InstanceCounter(1, JMSNgFormattedHandler.class);

  // use a helper instance to handle shared properties instead of
  // copying/pasting the same logic everywhere.
  private MessagingHandler.MsgHelper msgH = null;

  /**
   * Stays null until initJmsSender succeeds; while null, isSendDisabled is true, and destroy and
   * transactionCommit skip the sender.
   */
  protected JMSSender jmssender = null;

  /**
   * Copied from conf.isNopMode() during init; when true, deliver sends nothing but still reports
   * success.
   */
  protected boolean no_op = false;

  /**
   * Non-null by default, so isSetSessionMode is true unless the setter is given null.
   */
  private String sessionMode = "AUTO_ACKNOWLEDGE";

  // Boolean instead of boolean to "detect" when it has been explicitly set in parameter file.
  // if not set or set to true, use local JMS transactions and messaging.
  private Boolean useLocalTx = null;

  /**
   * Set through setSendDisabled; when true, deliver skips sending and returns true, and
   * groupPrepare/groupRollback skip commit and rollback.
   */
  private boolean disableSendingMessages = false;

  /**
   * Position of the most recent operation passed to operationAdded, updated in every mode; sent as
   * GG_ID and shown in the groupRollback warning.
   */
  private String position = "";

  /**
   * Shared buffer that operationAdded and transactionCommit fill and deliver reads; it is reset
   * after each delivery so messages never mix data. It is created only at the end of a successful
   * init.
   */
  ByteArrayOutputStream baos;

  /**
   * This field, txPosition and readTimestamp are captured in transactionBegin and copied onto
   * every message sent until the next transaction begins.
   */
  private String txTimestampStr = "";

  private String txPosition = "";

  private Instant readTimestamp = null;

  /**
   * Replaced on each deliverMessage call; the old instance is kept only so the next debug log can
   * show the previous attempt.
   */
  private RetryAction retryAction = null;

  /**
   * Defaults to operation mode, where each operation is delivered as it arrives.
   */
  public JMSNgFormattedHandler() {
    this(TxOpMode.op);
  }

  public JMSNgFormattedHandler(TxOpMode mode) {
    super(mode);
    counter.increment();

    if (logger.isTraceEnabled()) {
      logger.trace(counter + ", formatter=" + formatter);
    }

    // The helper gets a reference to this handler and holds most connection and destination
    // settings; the setters below mostly forward to it.
    msgH = new MessagingHandler.MsgHelper(this);
  }

  /**
   * The value is stored here for the configuration summary and in the helper, whose copy init
   * passes on as gg.jmshandler.sessionmode.
   */
  public void setSessionMode(String mode) {
    logger.info("in handler '" + getName() + "', Setting session mode: " + mode);
    this.sessionMode = mode;
    msgH.setSessionMode(mode);
  }

  public String getSessionMode() {
    return sessionMode;
  }

  public boolean isSetSessionMode() {
    if (sessionMode != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Autoboxing turns useLocalTx non-null, so the value later shows as explicitly set both in the
   * summary and in init's gg.jmshandler.localtx entry.
   */
  public void setLocalTX(boolean enabled) {
    logger.info("Use JMS local transactions when sending messages? " + enabled);
    this.useLocalTx = enabled;
  }

  protected boolean isSetLocalTX() {
    if (useLocalTx != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * An unset value counts as true, so groupRollback rolls back the JMS session unless local
   * transactions were explicitly turned off.
   */
  public boolean isLocalTX() {
    return useLocalTx == null ? true : useLocalTx;
  }

  public void setConnectionUrl(String url) {
    logger.info("in handler '" + getName() + "', Setting connect URL: " + url);
    msgH.setConnectionUrl(url);
  }

  public String getConnectionUrl() {
    return msgH.getConnectionUrl();
  }

  public boolean isSetConnectionUrl() {
    return msgH.isSetConnectionUrl();
  }

  // set name to lookup via JNDI
  public void setConnectionFactory(String factoryName) {
    logger.info(
        "in handler '"
            + getName()
            + "', "
            + "Setting connectionFactory name to lookup via JNDI (you may use the "
            + "\"connectionFactoryJndiName\" property instead): "
            + factoryName);
    // Alias kept for the older property name; the name ends up in the same helper field as
    // connectionFactoryJndiName.
    setConnectionFactoryJndiName(factoryName);
  }

  public String getConnectionFactoryJndiName() {
    return msgH.getConnectionFactoryJndiName();
  }

  public boolean isSetConnectionFactoryJndiName() {
    return msgH.isSetConnectionFactoryJndiName();
  }

  public void setUseJndi(boolean enabled) {
    msgH.setUseJndi(enabled);
  }

  public boolean isSetUseJndi() {
    return msgH.isSetUseJndi();
  }

  public boolean isUseJndi() {
    return msgH.isUseJndi();
  }

  // set name to lookup via JNDI
  public void setConnectionFactoryJndiName(String factoryName) {
    logger.info(
        "in handler '"
            + getName()
            + "', "
            + "Setting connectionFactory JNDI name to lookup, '"
            + factoryName
            + "'");
    msgH.setConnectionFactoryJndiName(factoryName);
  }

  // Option to set NOT via a JNDI lookup.  A hard coded JMS ConnectionFactory
  public void setConnectionFactoryClass(String className) {
    logger.info(
        "in handler '"
            + getName()
            + "', "
            + "Setting ConnectionFactoryClass to explicitly instantiate (not using JNDI): "
            + className);
    msgH.setConnectionFactoryClass(className);
  }

  public String getConnectionFactoryClass() {
    return msgH.getConnectionFactoryClass();
  }

  protected boolean isSetConnectionFactoryClass() {
    return msgH.isSetConnectionFactoryClass();
  }

  public final void setQueueOrTopic(String queueOrTopic) {
    // Alias for setDestinationType, so it applies the same validation.
    setDestinationType(queueOrTopic);
  }

  public final PropertyOption.MsgQueueOrTopic getDestinationType() {
    return msgH.getDestinationType();
  }

  public final boolean isSetDestinationType() {
    return msgH.isSetDestinationType();
  }

  public final void setDestinationType(String type) {
    logger.info("In handler '" + getName() + "', Setting destination type (queue/topic): " + type);
    try {
      // valueOf needs an exact, case-sensitive match to a constant name; any other string, or
      // null, lands in the catch and becomes a ConfigException, so the helper never sees an
      // invalid type.
      PropertyOption.MsgQueueOrTopic.valueOf(type); // validate we have a queue or topic name
    } catch (Exception e) {
      String msg =
          "Destination type must be a 'queue' or 'topic'. The given value was '"
              + type
              + "'. "
              + e.getLocalizedMessage();
      logger.error(msg, e);
      throw new ConfigException(msg, e);
    }
    msgH.setDestinationType(type);
  }

  public final String getDestination() {
    return msgH.getDestination();
  }

  public boolean isSendDisabled() {
    // Sending is off when it is disabled explicitly, when no sender is set up (jmssender is null
    // before init), or in dry-run mode.
    if (disableSendingMessages || jmssender == null || no_op) {
      return true;
    } else {
      return false;
    }
  }

  public void setSendDisabled(boolean flag) {
    this.disableSendingMessages = flag;
  }

  public void setIncludeTables(String listOfTables) {
    // Each call adds a new filter; it does not replace earlier ones.
    TableFilter filter = new TableFilter();
    filter.setInclude(listOfTables);
    // register the filter
    if (formatter != null) {
      // The filter mode follows the formatter's operation/transaction mode; when no formatter
      // exists yet the mode is left unset and only a warning is logged, so the format property
      // must be configured before the table list.
      TxOpMode mode = this.isOperationMode() ? TxOpMode.op : TxOpMode.tx;
      filter.setMode(mode.toString());
    } else {
      logger.warn(
          "Formatter not yet set, unknown mode (transaction/operation) to set filter. Format should be set before filter.");
    }
    super.addFilter(filter);
  }

  public void setExcludeTables(String listOfTables) {
    // Same flow as setIncludeTables, using an exclude list instead.
    TableFilter filter = new TableFilter();
    filter.setExclude(listOfTables);
    // register the filter
    if (formatter != null) {
      TxOpMode mode = this.isOperationMode() ? TxOpMode.op : TxOpMode.tx;
      filter.setMode(mode.toString());
    } else {
      logger.warn(
          "Formatter not yet set, unknown mode (transaction/operation) to set filter. Format should be set before filter.");
    }

    super.addFilter(filter);
  }

  public void setPriority(int priority) {
    msgH.setPriority(priority);
  }

  public int getPriority() {
    return msgH.getPriority();
  }

  public void setTimeToLive(String timeToLive) {
    msgH.setTimeToLive(timeToLive);
  }

  /**
   * Return the time to live in milliseconds.
   *
   * @return Time to live in milliseconds
   */
  public long getTimeToLive() {
    return msgH.getTimeToLive();
  }

  public void setPhysicalDestination(String destination) {
    msgH.setPhysicalDestination(destination);
  }

  public String getPhysicalDestination() {
    return msgH.getPhysicalDestination();
  }

  public void setUser(String user) {
    msgH.setUser(user);
  }

  public final String getUser() {
    return msgH.getUser();
  }

  public final void setPassword(String pass) {
    msgH.setPassword(pass);
  }

  public boolean isSetPassword() {
    return msgH.isSetPassword();
  }

  public String getPassword() {
    return msgH.getPassword();
  }

  public void setPersistent(boolean persistent) {
    msgH.setPersistent(persistent);
  }

  public void setCustom(String messageLifeCycleListenerList) {
    msgH.setCustom(messageLifeCycleListenerList);
  }

  @Override
  public void init(DsConfiguration conf, DsMetaData metaData) {
    // The parent init runs first; the formatter, metadata and configuration used below are all set
    // up there.
    super.init(conf, metaData);

    // A non-empty custom property set takes priority; when it is null or empty, the inline
    // configuration properties are used instead.
    Properties extraProps = getCustomProperties();

    // The summary is assembled only when info logging is enabled, so its string building costs
    // nothing otherwise.
    if (logger.isInfoEnabled()) {
      StringBuilder sb = new StringBuilder();

      sb.append("**** Begin JMS Ng Formatter - Configuration Summary ****");
      sb.append(System.lineSeparator());
      if (this.isSetSessionMode()) sb.append("  Session Mode configured is : " + this.getSessionMode());
      sb.append(System.lineSeparator());
      if (this.isSetLocalTX()) sb.append("  Local transactions when sending messages is enabled as : " + useLocalTx);
      else sb.append("  Local transactions when sending messages is not configured");
      sb.append(System.lineSeparator());
      if (this.isSetConnectionUrl()) sb.append("  JMS Url is : " + this.getConnectionUrl());
      else sb.append("  JMS Url is not configured");
      sb.append(System.lineSeparator());
      if (this.isSetConnectionFactoryClass()) sb.append("  JMS ConnectionFactory class to use is :" + this.getConnectionFactoryClass());
      else sb.append("  JMS ConnectionFactory class to not configured, Uses JNDI instead.");
      sb.append(System.lineSeparator());
      if (this.isSetConnectionFactoryJndiName()) sb.append("  JMS Connection Factory Name to lookup via JNDI : " + this.getConnectionFactoryJndiName());
      else sb.append("  JMS Connection Factory Name is not configured");
      sb.append(System.lineSeparator());
      if (this.isSetDestinationType()) sb.append("  JMS message handler is sending data to :" + this.getDestinationType());
      else sb.append("  JMS message handler is not configured with a destination type.");
      sb.append(System.lineSeparator());
      sb.append("**** End JMS Ng Formatter - Configuration Summary ****");
      logger.info(sb.toString());
    }
    if (extraProps != null && extraProps.size() > 0) {
      logger.info("Loading additional properties from external properties file:" + extraProps);
    } else {
      extraProps = conf.getProperties();
      logger.info("Using existing JMS properties set inline in the config file:" + extraProps);
    }

    // save dry-run mode
    this.no_op = conf.isNopMode();

    try {
      // ensure we have non-null values for the properties passed are not null, otherwise update
      // extraProps
      msgH.updateProp(
          "gg.jmshandler.timetolive",
          msgH.isSetTimeToLive() ? Long.valueOf(msgH.getTimeToLive()) : null,
          extraProps);
      msgH.updateProp(
          "gg.jmshandler.priority", msgH.isSetPriority() ? msgH.getPriority() : null, extraProps);
      msgH.updateProp(
          "gg.jmshandler.destination",
          msgH.isSetDestination() ? msgH.getDestination() : null,
          extraProps);
      msgH.updateProp(
          "gg.jmshandler.physicalDestination",
          msgH.isSetPhysicalDestination() ? msgH.getPhysicalDestination() : null,
          extraProps);
      msgH.updateProp(
          "gg.jmshandler.queueortopic",
          msgH.isSetDestinationType() ? msgH.getDestinationType() : null,
          extraProps);
      msgH.updateProp(
          "gg.jmshandler.sessionmode",
          msgH.isSetSessionMode() ? msgH.getSessionMode() : null,
          extraProps);
      msgH.updateProp("gg.jmshandler.user", msgH.isSetUser() ? msgH.getUser() : null, extraProps);
      msgH.updateProp(
          "gg.jmshandler.password",
          msgH.isSetPassword() ? msgH.getPassword() : null,
          extraProps);
      msgH.updateProp(
          "gg.jmshandler.persistent",
          msgH.isSetPersistent() ? Boolean.valueOf(msgH.isPersistent()) : null,
          extraProps);
      msgH.updateProp("gg.jmshandler.localtx", isSetLocalTX() ? this.useLocalTx : null, extraProps);
      msgH.updateProp(
          "gg.jmshandler.connection.url",
          isSetConnectionUrl() ? this.getConnectionUrl() : null,
          extraProps);
      msgH.updateProp(
          "gg.jmshandler.connectionfactory",
          isSetConnectionFactoryJndiName() ? this.getConnectionFactoryJndiName() : null,
          extraProps);
      msgH.updateProp(
          "gg.jmshandler.usejndi", this.isSetUseJndi() ? this.isUseJndi() : null, extraProps);
      msgH.updateProp(
          "gg.jmshandler.connection.factoryclass",
          msgH.isSetConnectionFactoryClass() ? msgH.getConnectionFactoryClass() : null,
          extraProps);

      // initialize our JMS client
      initJmsSender(extraProps);
      // If sender initialization throws, init fails with it, before this buffer is made.
      baos = new ByteArrayOutputStream();
    } catch (Exception e) {
      // Any failure, whether from a property update or from the sender, becomes a ConfigException;
      // init then fails, and jmssender is left as it was before the failed initialization.
      logger.error("Exception while initalizing JMS handler ", e);
      throw new ConfigException("Exception while initializing JMS handler. " + e, e);
    }
  }

  @Override
  public void destroy() {
    logger.trace("destroy handler");
    // The sender is closed before the parent is destroyed, and the instance count drops last.
    if (jmssender != null) {
      jmssender.destroy();
    }
    super.destroy();
    counter.decrement();
  }

  @Override
  public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
    // There is no publish for Begin Transactions

    // save the position and timestamps for the message properties
    this.txTimestampStr = tx.getStartTxTimeAsString();
    // The read time may be null; send checks it before adding GG_TX_READ_TIMESTAMP.
    this.readTimestamp = tx.getReadTime();
    this.txPosition = tx.getTranID().getPosition();
    return super.transactionBegin(e, tx);
  }

  @Override
  public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {

    // The parent sees the operation first, which keeps its own tracking current before the
    // position is recorded and the data is formatted.
    super.operationAdded(e, tx, op);
    GGDataSource.Status status = GGDataSource.Status.OK;

    this.position = op.getPosition(); // Logical SCN

    // In transaction mode without per-operation formatting, nothing is sent here;
    // transactionCommit formats and sends the whole transaction instead.
    if (isOperationMode() || getFormatPerOp()) {
      Tx txAdapt = new Tx(tx, getMetaData(), this.getConfig());
      TableMetaData tMeta = op.getTableMetaData();
      Op opAdapt = new Op(op, tMeta, this.getConfig());
      // A fresh data holder per operation keeps chunks from different operations apart.
      NgFormattedData data = formatter.createNgFormattedData();

      status = formatOp(txAdapt, opAdapt, data);
      // When formatting fails, nothing is sent and the ABEND from formatOp is returned below.
      if (status == GGDataSource.Status.OK) {
        logger.trace("JMSNgHandler:OperationAdded() Operation mode");
        // Each entry of data becomes one separate message. The byte metric is counted whether or
        // not that delivery succeeded; a failed delivery fails the operation (ABEND), and the
        // buffer is emptied either way, so the next message holds only its own data.
        for (int i = 0; i < data.size(); i++) {
          byte[] byteData = data.getBytes(i);
          try {
            baos.write(byteData);
            // deliverMessage throws GGException once retries are exhausted; the catch turns it
            // into ABEND, and the loop still tries to deliver the remaining entries.
            deliverMessage();
          } catch (Exception ex) {
            logger.error("JMSNgHandler faild with exception " + ex);
            status = GGDataSource.Status.ABEND;
          } finally {
            baos.reset();
          }
          handlerMetric.addMessageBytes(byteData.length);
        }
        return status;
      }
    }

    return status;
  }

  @Override
  public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
    // Only when the handler is in transaction mode with per-operation formatting off does the
    // block below send anything; in the other cases operationAdded already delivered the messages.
    super.transactionCommit(e, tx);

    Tx txAdapt = new Tx(tx, getMetaData(), this.getConfig());
    NgFormattedData data;
    GGDataSource.Status status = GGDataSource.Status.OK;
    // All operations are concatenated into a single buffer and sent as one message. For example,
    // three operations producing one chunk each give one message holding the three chunks back to
    // back. An operation that fails to format fails the transaction (ABEND), and nothing is sent.
    if (!isOperationMode() && !getFormatPerOp()) {
      logger.debug("Transaction Mode + Formatting per op is OFF");
      for (DsOperation op : tx.getOperations()) {
        TableMetaData tMeta = op.getTableMetaData();
        Op opAdapt = new Op(op, tMeta, this.getConfig());
        data = formatter.createNgFormattedData();
        // A formatting failure does not stop the loop: later operations are still formatted and
        // appended, and only the final delivery is skipped.
        if (formatOp(txAdapt, opAdapt, data) != GGDataSource.Status.OK) {
          status = GGDataSource.Status.ABEND;
        }
        try {
          for (int i = 0; i < data.size(); i++) {
            byte[] byteData = data.getBytes(i);
            baos.write(byteData);
          }
        } catch (Exception ex) {
          throw new GGException("JMS Error on Commit", ex);
        }
      }
      try {
        if (status == GGDataSource.Status.OK) {
          deliverMessage();
        }
      } finally {
        // Resetting in finally empties the buffer even when delivery throws or the transaction was
        // marked ABEND, so the next transaction starts clean.
        baos.reset();
      }
    }

    try {
      // JMS doesn't support "group operations" like physical databases
      if (jmssender != null) {
        // The commit runs in every mode whenever a sender exists, including after an ABEND status,
        // and a JMSException becomes a GGException.
        jmssender.commit();
      }

      return status;
    } catch (JMSException ex) {
      // on error post GGException
      throw new GGException("JMS Error on Commit", ex);
    }
  }

  /**
   * Sends the current buffer contents through a new RetryDelivery built from the current retry
   * policy, and returns what execute returns. When execute throws, the attempt count is logged
   * with retries counted as attempts minus one (three attempts appear as "2 retries"), and the
   * error is rethrown as GGException.
   */
  protected boolean deliverMessage() {
    if (logger.isDebugEnabled()) {
      logger.debug("try sending message (previous action: " + retryAction + ")");
    }

    retryAction = new RetryDelivery(this, this.getRetryPolicy());
    boolean result = false;
    try {
      result = retryAction.execute();
    } catch (Exception e) {
      logger.debug("** Exception while delivering message, result=" + result
          + "; no more retries. " + e);
      logger.warn("Exception while attempting to deliver message:  total attempts="
          + retryAction.getAttemptCount() + " (" + (retryAction.getAttemptCount() - 1) + " retries)"
          + ". Exception: " + e + "." + " => " + this.getRetryPolicy(), e);
      throw new GGException("Exception while attempting to deliver message: " + e.getMessage(), e);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("message delivery success? " + result + ", total attempts="
          + retryAction.getAttemptCount() + " ("
          + (retryAction.getAttemptCount() - 1) + " retries)"
          + (logger.isTraceEnabled() ? ", " + this.getRetryPolicy() : ""));
    }

    return result;
  }

  /**
   * Adapts deliver to the retry framework. The buffer is reset only after deliverMessage returns,
   * so every attempt resends the same bytes.
   */
  protected static class RetryDelivery extends RetryAction {
    protected final JMSNgFormattedHandler thisHandler;

    public RetryDelivery(JMSNgFormattedHandler handler, RetryPolicy policy) {
      super(policy);
      this.thisHandler = handler;
    }

    @Override
    protected boolean action() throws Exception {
      return thisHandler.deliver();
    }
  }

  // sends the buffered formatted data as a single text message; with sending disabled (nop mode
  // included) nothing goes out and the delivery counts as done
  public synchronized boolean deliver() throws Exception {
    // Covers explicit disabling, a missing sender and nop mode; each counts as a delivery that
    // succeeded, with nothing actually sent.
    if (isSendDisabled()) {
      return true;
    }
    // The bytes are decoded with the platform default charset to form the text message body. The
    // method is synchronized, so only one delivery at a time on this handler reads the buffer.
    return send(new String(baos.toByteArray()));
  }

  @Override
  public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
    // No JMS action here; rollback of sent messages happens in groupRollback.
    return super.transactionRollback(e, tx);
  }

  public void setDestination(String dest) {
    msgH.setDestination(dest);
  }

  @Override
  public void groupStart(GGTranID id, int flags) {
    super.groupStart(id, flags);
    // not used in JMS, ignore
  }

  @Override
  public void groupEnd(GGTranID id, int flags) {
    super.groupEnd(id, flags);
    // not used in JMS, ignore
  }

  /**
   * Commits the JMS session when sending is enabled. It returns 0 on success and -1 when the
   * commit throws, and that failure is logged only as a warning.
   */
  @Override
  public int groupPrepare(GGTranID id) {
    super.groupPrepare(id);
    int ret = 0;
    try {
      if (!isSendDisabled()) {
        jmssender.commit();
      }
    } catch (JMSException ex) {
      ret = -1;
      // we do NOT log at error here
      logger.warn(
          "Unable to commit JMS transaction: " + id + ", SeqNo=" + id.getSeqNo() + ", RBA="
              + id.getRBA() + ".",
          ex);
    }
    return ret;
  }

  @Override
  public void groupCommit(GGTranID id, boolean onePhase) {
    super.groupCommit(id, onePhase);
    // not used in JMS, ignore
  }

  /*
   * Messages are only rolled back when JMS local transactions are enabled. Otherwise the user is
   * warned that duplicate messages may be written, and told to enable JMS local transactions or
   * cause the original trail file to be overwritten.
   */
  @Override
  public void groupRollback(GGTranID id) {
    if (!isLocalTX()) {
      logger.warn(
          "Unable to rollback messages because JMS local transactions are not enabled. "
              + "Restart/abend event received in trail at position: " + position
              + ", transaction: " + id + " (SeqNo="
              + id.getSeqNo() + ", RBA=" + id.getRBA() + ").");
      logger.warn("To avoid duplicate messages, either enable JMS local transactions or create trails using \"RecoveryOptions OverwriteMode\".");
      // This early return also skips super.groupRollback, so the parent's counters are not reset
      // on this path.
      return;
    }

    try {
      // With sending disabled there is nothing to undo. A rollback failure is only logged, and the
      // parent rollback below still runs.
      if (!isSendDisabled()) {
        jmssender.rollback();
      }
    } catch (JMSException ex) {
      logger.warn(
          "Unable to rollback JMS transaction on " + getDestinationType() + " \""
              + getDestination() + "\"  at trail position=" + id
              + " (SeqNo=" + id.getSeqNo() + ", RBA=" + id.getRBA()
              + "). ",
          ex);
    }

    // and also call parent to reset counters
    super.groupRollback(id);

  }

  /**
   * Wraps the text in a TextMessage. Table and operation details come from the handler's current
   * operation, and the transaction values come from the last transactionBegin. Any failure is
   * logged and rethrown so the retry action can try again.
   */
  private boolean send(String msg) throws Exception {

    try {
      TextMessage txtMsg = jmssender.getTextMessage(msg);

      // The JMS type is set to the table's original name, the same value as GG_OBJNAME.
      txtMsg.setJMSType(this.getCurrentOp().getTableName().getOriginalName());

      // Post the reads Timestamp as a long, jms type for Date
      if(this.readTimestamp != null) {
        // Sent as milliseconds since the epoch; for example, an instant one second after the epoch
        // is sent as 1000.
        txtMsg.setLongProperty("GG_TX_READ_TIMESTAMP", readTimestamp.toEpochMilli());
      }
      txtMsg.setStringProperty("GG_TX_TIMESTAMP_STR", txTimestampStr);
      // GG_TXIND carries the transaction-state character of the current operation.
      txtMsg.setStringProperty("GG_TXIND", this.getCurrentOp().getTxState().getChar());
      txtMsg.setStringProperty("GG_XID", txPosition);
      txtMsg.setStringProperty("GG_ID", this.position);
      txtMsg.setStringProperty("GG_OPTYPE", this.getCurrentOp().getSqlType());
      txtMsg.setStringProperty("GG_OBJNAME", this.getCurrentOp().getTableName().getOriginalName());
      txtMsg.setStringProperty("GG_TABLE", this.getCurrentOp().getTableName().getShortName());
      txtMsg.setStringProperty("GG_SCHEMA", this.getCurrentOp().getTableName().getSchemaName());
      // GG_CATALOG is added only for table names that have a catalog part, so consumers must allow
      // for it being absent.
      if(this.getCurrentOp().getTableName().hasCatalogName()) {
        txtMsg.setStringProperty("GG_CATALOG", this.getCurrentOp().getTableName().getCatalogName());
      }

      if (logger.isDebugEnabled()) {
        logger.debug("preparing to send JMS Text Message via handler='" + getName()
            + "', msg length=" + msg.length());
      }
      jmssender.sendTextMessage(txtMsg);

      // we got here, all is well
      return true;
    } catch (Exception e) {
      logger.error("Problem sending JMS message via handler='" + getName(), e);
      throw e;
    }
  }

  /**
   * The field is assigned only after initialize succeeds, so a failed start never leaves a
   * half-initialized sender in use. When the method returns normally the result is true, because
   * the sender was just created.
   */
  private boolean initJmsSender(Properties props) throws Exception {

    logger.info("Initializing JMS User Exit Handler");

    JMSSender sender = null;
    try {
      sender = new JMSSender();
      sender.initialize(props);
    } catch (Exception e) {
      logger.error("Problem initializing JMS. ", e);
      throw e;
    }
    // otherwise, we're good!
    this.jmssender = sender;
    logger.info("Initialized JMS connection? " + (jmssender != null));
    if (this.jmssender != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Formats one operation into data, turning any formatter exception into ABEND with an error log
   * instead of rethrowing it, so callers decide what to do from the status.
   */
  private GGDataSource.Status formatOp(Tx currentTx, Op op, NgFormattedData data) {
    GGDataSource.Status status = GGDataSource.Status.OK;
    if (logger.isDebugEnabled()) {
      logger.debug(
          "Process operation: table=[" + op.getTableName() + "]"
              + ", op pos=" + op.getPosition()
              + ", tx pos=" + currentTx.getTranID()
              + ", op ts=" + op.getTimestamp());
    }

    TableMetaData tMeta = op.getTableMeta();

    try {
      formatter.formatOp(currentTx.getTransaction(), op.getOperation(), tMeta, data);
    } catch (Exception e) {
      status = GGDataSource.Status.ABEND;
      logger.error(
          "JMS Handler failed to format and process operation: table=[" + op.getTableName() + "]"
              + ", op pos=" + op.getPosition()
              + ", tx pos=" + currentTx.getTranID()
              + ", op ts=" + op.getTimestamp(), e);
    }

    return status;
  }

}
