package oracle.goldengate.messaging.handler;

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
import oracle.goldengate.datasource.format.DsFormatter;
import oracle.goldengate.datasource.handler.FormattedOutputHandler;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.messaging.JMSSender;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.InstanceCounter;
import oracle.goldengate.util.retry.RetryAction;
import oracle.goldengate.util.retry.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each formatted operation as a JMS TextMessage and ties the JMS session to the trail:
 * commit and rollback are forwarded to the sender, and group prepare commits the sender.
 */
public class JMSHandler extends FormattedMessageHandler
{
	private final static Logger logger = LoggerFactory.getLogger(JMSHandler.class);
	/**
	 * Counts live handlers; the constructor increments it and destroy decrements it, so a handler
	 * that is never destroyed stays counted.
	 */
	private final static InstanceCounter counter = new InstanceCounter(1, JMSHandler.class);

	protected JMSSender jmssender = null; // This calls the Jms to handle the
											// messaging with the Queue or
											// Topic
	private RetryAction retryAction = null;
	/**
	 * Taken from the nop mode of the configuration in init; when true, no sender is created,
	 * commits and rollbacks are skipped, and send reports success without delivering.
	 */
	protected boolean no_op = false; // if true, disable message-delivery

	// per-transaction members, updated at transaction begin and for each operation:
	private String txTimestampStr = "";
	private String txPosition = "";
	private String position = "";
	private Instant readTimestamp = null;
	private String readTimestampStr = null;

	// JMS transaction management:
	private String sessionMode = null;
	/**
	 * Boxed so that null means "not configured"; isLocalTX treats null as true, and only an
	 * explicit value is written into the JMS properties.
	 */
	private Boolean useLocalTx = null;

	/**
	 * This implementation sends TextMessages containing the serialized data as a String.
	 */
	private final MessageTarget target;

	public JMSHandler()
	{
		this(null);
	}

	public JMSHandler(DsFormatter fmt)
	{
		super(fmt);
		counter.increment();
		if (logger.isTraceEnabled())
			logger.trace("{}, formatter={}", counter, fmt);
		target = new JmsMessageTarget(this);
	}

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData)
	{
		super.init(conf, metaData);

		// check if additional properties are specified to be loaded from an
		// external properties file:
		Properties extraProps = getCustomProperties();
		// A non-empty external properties file takes precedence; otherwise the inline config
		// properties are used. In both cases the values set through this handler's setters are
		// written over them below.
		if ((extraProps != null) && (extraProps.size() > 0))
		{
			String msg = "Loading additional properties from external properties file:" + extraProps.stringPropertyNames();
			logger.info(msg);
		}
		else
		{
			extraProps = conf.getProperties();
			String msg = "Using existing JMS properties set inline in the config file:" + extraProps.stringPropertyNames();
			logger.info(msg);
		}

		no_op = conf.isNopMode();

		// Load properties from the config file and override any corresponding
		// properties loaded from the external props file.
		msgH.updateProp("gg.jmshandler.timetolive", isSetTimeToLive() ? getTimeToLive() : null, extraProps);
		msgH.updateProp("gg.jmshandler.priority", isSetPriority() ? getPriority() : null, extraProps);
		msgH.updateProp("gg.jmshandler.destination", isSetDestination() ? getDestination() : null, extraProps);
		msgH.updateProp("gg.jmshandler.physicalDestination", isSetPhysicalDestination() ? getPhysicalDestination() : null, extraProps);
		msgH.updateProp("gg.jmshandler.queueortopic", isSetDestinationType() ? getDestinationType() : null, extraProps);
		msgH.updateProp("gg.jmshandler.sessionmode", isSetSessionMode() ? getSessionMode() : null, extraProps);
		msgH.updateProp("gg.jmshandler.user", isSetUser() ? getUser() : null, extraProps);
		msgH.updateProp("gg.jmshandler.password", isSetPassword() ? getPassword() : null, extraProps);
		msgH.updateProp("gg.jmshandler.persistent", isSetPersistent() ? isPersistent() : null, extraProps);
		msgH.updateProp("gg.jmshandler.localtx", isSetLocalTX() ? useLocalTx : null, extraProps);

		// if/when any of the follow properties are NOT set inline, then preserve the values specified in the extraProps file (don't override them with "" or null):
		msgH.updateProp("gg.jmshandler.connection.url", isSetConnectionUrl() ? getConnectionUrl() : null, extraProps);
		msgH.updateProp("gg.jmshandler.connectionfactory", isSetConnectionFactoryJndiName() ? getConnectionFactoryJndiName() : null, extraProps);
		msgH.updateProp("gg.jmshandler.usejndi", isSetUseJndi() ? isUseJndi() : null, extraProps);
		msgH.updateProp("gg.jmshandler.connection.factoryclass", isSetConnectionFactoryClass() ? getConnectionFactoryClass() : null, extraProps);

		// The sender is built once and never in nop mode, so a repeated init with a live sender
		// keeps the existing connection.
		if ((jmssender == null) && (!no_op))
		{
			retryAction = new RetryJmsSenderInit(this, this.getRetryPolicy(), extraProps);
			boolean result = false;
			try
			{
				// Retries follow the handler's retry policy; an exception escaping the retries
				// becomes a ConfigException, and a false result also fails init.
				result = retryAction.execute();
			}
			catch (Exception e)
			{
				logger.warn("Exception while attempting to initialize handler: " + e + ". " + " attempts=" + retryAction.getAttemptCount() + "; policy="
						+ this.getRetryPolicy() + "\n" + " Exception: " + e);
				throw new ConfigException("Exception while attempting to initialize handler. " + e, e);
			}
			if (logger.isDebugEnabled())
				logger.debug("Initialization success? " + result + ", num attempts=" + retryAction.getAttemptCount() + ", policy=" + this.getRetryPolicy());
			if (!result)
			{
				throw new ConfigException("Unable to initialize handler.");
			}
		}
	}

	/**
	 * action either returns true or throws, so a failed sender setup reaches the retry policy only
	 * as an exception.
	 */
	protected class RetryJmsSenderInit extends FormattedOutputHandler.RetryInitialization
	{
		final Properties props;

		public RetryJmsSenderInit(FormattedMessageHandler h, RetryPolicy p, Properties extraProps)
		{
			super(h, p);
			props = extraProps;
		}

		@Override
		protected boolean action() throws Exception
		{
			((JMSHandler) thisHandler).initJmsSender(props);
			return true;
		}
	};

	/**
	 * Is send-delivery disabled for this handler? True if the base handler disabled sending, no JMS sender is available, or nop mode is on.
	 */
	@Override
	public boolean isSendDisabled()
	{
		if (super.isSendDisabled() || (this.jmssender == null) || (this.no_op))
			return true;
		return false;
	}

	public void setSessionMode(String mode)
	{
		logger.info("in handler '" + getName() + "', Setting session mode: " + mode);
		sessionMode = mode;
	}

	public String getSessionMode()
	{
		return sessionMode;
	}

	public boolean isSetSessionMode()
	{
		if (sessionMode != null)
			return true;
		return false;
	}

	// JMS transaction management:

	/**
	 * Set to true to tell the JMSHandler to use local (JMS) transactions. This is the default, if not set.
	 * Without local transactions, messages cannot be rolled back on a restart/abend event.
	 * @param b: false turns off all calls to JMS local transactions; true (the default) enables JMS local transaction calls.
	 */
	public void setLocalTX(boolean b)
	{
		logger.info("Use JMS local transactions when sending messages? " + b);
		useLocalTx = b;
	}

	protected boolean isSetLocalTX()
	{
		if (useLocalTx != null)
			return true;
		return false;
	}

	public boolean isLocalTX()
	{
		// Example: with setLocalTX never called this returns true; after setLocalTX(false) it
		// returns false.
		return useLocalTx == null ? true : useLocalTx;
	}

	/**
	 * set the JMS connection url to be passed to the messaging provider, as specified in the handler config.
	 */
	public void setConnectionUrl(String url)
	{
		logger.info("in handler '" + getName() + "', Setting connect URL: " + url);
		msgH.setConnectionUrl(url);
	}

	public String getConnectionUrl()
	{
		return msgH.getConnectionUrl();
	}

	public boolean isSetConnectionUrl()
	{
		return msgH.isSetConnectionUrl();
	}

	/**
	 * Sets the (JNDI) name of a messaging ConnectionFactory object
	 */
	public void setConnectionFactory(String factoryName)
	{
		logger.info("in handler '" + getName() + "', Setting connectionFactory name to lookup via JNDI (you may use the \"connectionFactoryJndiName\" property instead): " + factoryName);
		setConnectionFactoryJndiName(factoryName);
	}

	/**
	 * Gets the (JNDI) name of a messaging ConnectionFactory object
	 * @return (not the full class name) The name of the ConnectionFactory to lookup in JNDI
	 */
	public String getConnectionFactoryJndiName()
	{
		return msgH.getConnectionFactoryJndiName();
	}

	/**
	 * Sets the (JNDI) name of a messaging ConnectionFactory object
	 * @param factoryName (not the full class name) The name of the ConnectionFactory to lookup in JNDI
	 */
	public void setConnectionFactoryJndiName(String factoryName)
	{
		logger.info("in handler '" + getName() + "', Setting connectionFactory JNDI name to lookup, '" + factoryName + "'");
		msgH.setConnectionFactoryJndiName(factoryName);
	}

	public boolean isSetConnectionFactoryJndiName()
	{
		return msgH.isSetConnectionFactoryJndiName();
	}

	public void setUseJndi(boolean b)
	{
		msgH.setUseJndi(b);
	}

	public boolean isSetUseJndi()
	{
		return msgH.isSetUseJndi();
	}

	public boolean isUseJndi()
	{
		return msgH.isUseJndi();
	}

	/**
	 * Sets the ConnectionFactory class to instantiate explicitly instead of looking it up via JNDI.
	 */
	public void setConnectionFactoryClass(String c)
	{
		logger.info("in handler '" + getName() + "', Setting ConnectionFactoryClass to explicitly instantiate (not using JNDI): " + c);
		msgH.setConnectionFactoryClass(c);
	}

	public String getConnectionFactoryClass()
	{
		return msgH.getConnectionFactoryClass();
	}

	protected boolean isSetConnectionFactoryClass()
	{
		return msgH.isSetConnectionFactoryClass();
	}

	@Override
	public void destroy()
	{
		logger.trace("destroy handler + " + counter);
		// jmssender is null in nop mode or after a failed init. It is closed before the base
		// teardown, and the counter is decremented last.
		if (jmssender != null)
		{
			jmssender.destroy();
		}
		super.destroy();
		counter.decrement();
	}

	@Override
	public MessageTarget getTarget()
	{
		return target;
	}

	@Override
	public String getDescription()
	{
		return "JMS delivery to  " + getDestinationType() + " '" + getDestination() + "', " + super.getDescription();
	}

	@Override
	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx)
	{
		// Captured before delegating so that any message sent during the base call carries this
		// transaction's values. send dereferences readTimestamp, so this must run before the first
		// send.
		txTimestampStr = tx.getStartTxTimeAsString();
		readTimestamp = tx.getReadTime();
		readTimestampStr = tx.getReadTimeAsString();
		txPosition = tx.getTranID().getPosition();
		return super.transactionBegin(e, tx);
	}

	@Override
	public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op)
	{
		// Becomes the GG_ID property of the next message sent.
		position = op.getPosition();
		return super.operationAdded(e, tx, op);
	}

	@Override
	public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx)
	{
		// Outside nop mode a successful init guarantees jmssender is non-null. A JMSException is
		// thrown as a GGException, and the base commit is then not called.
		if (!no_op)
		{
			try
			{
				jmssender.commit();
			}
			catch (JMSException ex)
			{
				throw new GGException("JMS Error on Commit", ex);
			}
		}
		return super.transactionCommit(e, tx);
	}

	@Override
	public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx)
	{
		if (!no_op)
		{
			try
			{
				jmssender.rollback();
			}
			catch (JMSException ex)
			{
				throw new GGException("JMS Error on Rollback", ex);
			}
		}
		return super.transactionRollback(e, tx);
	}

	@Override
	public void groupStart(GGTranID id, int flags)
	{
		super.groupStart(id, flags);
	}

	@Override
	public void groupEnd(GGTranID id, int flags)
	{
		super.groupEnd(id, flags);
	}

	@Override
	public int groupPrepare(GGTranID id)
	{
		super.groupPrepare(id);
		int ret = 0;
		try
		{
			// Failure is reported through the return value rather than an exception: 0 means
			// committed or nothing to send, -1 means the JMS commit failed.
			if (!isSendDisabled())
			{
				jmssender.commit();
			}
		}
		catch (JMSException ex)
		{
			String msg = "Unable to commit JMS transaction: " + id + ", SeqNo=" + id.getSeqNo() + ", RBA=" + id.getRBA() + ".";
			logger.warn(msg, ex);
			ret = -1;
		}
		return ret;
	}

	@Override
	public void groupCommit(GGTranID id, boolean onePhase)
	{
		super.groupCommit(id, onePhase);
	}

	@Override
	public void groupRollback(GGTranID id)
	{
		// Without local transactions, messages already sent cannot be withdrawn. The method
		// returns early and the base groupRollback is not called.
		if (!isLocalTX())
		{
			String msg = "Unable to rollback messages because JMS local transactions are not enabled. Restart/abend event received in trail at position: " + position + ", transaction: " + id
					+ " (SeqNo=" + id.getSeqNo() + ", RBA=" + id.getRBA() + ").";
			logger.warn(msg);
			logger.warn("To avoid duplicate messages, either enable JMS local transactions or create trails using \"RecoveryOptions OverwriteMode\".");
			return;
		}
		try
		{
			if (!isSendDisabled())
			{
				jmssender.rollback();
			}
		}
		catch (JMSException ex)
		{
			// A failed JMS rollback is only logged; the base rollback still runs afterwards.
			String msg = "Unable to rollback JMS transaction on " + getDestinationType() + " \"" + getDestination() + "\" " + " at trail position=" + id + " (SeqNo=" + id.getSeqNo() + ", RBA="
					+ id.getRBA() + "). " + "Exception (ignoring): " + ex;
			logger.warn(msg);
		}
		super.groupRollback(id);
	}

	private boolean initJmsSender(Properties props) throws Exception
	{
		logger.info("Initializing JMS User Exit Handler");
		JMSSender j = null;
		try
		{
			j = new JMSSender();
			j.initialize(props);
		}
		catch (Exception e)
		{
			logger.error("Problem initializing JMS. " + e, e);
			throw e;
		}
		// Assigned only after initialize succeeds, so a half-initialized sender is never visible.
		// The check below therefore always yields true.
		jmssender = j;
		logger.info("Initialized JMS connection? " + (jmssender != null));
		if (jmssender != null)
			return true;
		return false;
	}

	@Override
	public String reportStatus()
	{
		return super.reportStatus();
	}

	private static class JmsMessageTarget extends MessageTarget
	{
		final private JMSHandler h;

		protected JmsMessageTarget(JMSHandler h)
		{
			super(h);
			this.h = h;
		}

		@Override
		public boolean send(String msg) throws Exception
		{
			// This debug line dereferences readTimestamp, so it also needs transactionBegin to
			// have run.
			if (logger.isDebugEnabled())
				logger.debug(String.format("handler '%s': creating JMS TextMessage, dest='%s', length=%d, txID=%s, pos=%s, readTime=%s (%s, header=%d), timestamp=%s", h.getName(),
						h.getDestination(), msg.length(), h.txPosition, h.position, h.readTimestampStr, h.readTimestamp.toString(), h.readTimestamp.toEpochMilli(), h.txTimestampStr));

			// Returning true makes a disabled handler look like a successful delivery to the
			// caller, so messages are dropped silently apart from the debug log.
			if (h.isSendDisabled())
			{
				if (logger.isDebugEnabled())
				{
					String logmsg = "...Not sending message (dest='" + h.getDestination() + "', nop=" + h.no_op + ", jmssender=" + h.jmssender + "): ";
					logmsg += "msg size=" + msg.length();
					if (logger.isTraceEnabled())
						logmsg += ", msg={{\n" + msg + "\n}}";
					logger.debug(logmsg);
				}
				return true;
			}

			try
			{
				TextMessage txtMsg = h.jmssender.getTextMessage(msg);

				// the JMS type carries the original table name
				txtMsg.setJMSType(h.getCurrentOp().getTableName().getOriginalName());

				// GoldenGate metadata, passed as message properties
				txtMsg.setLongProperty("GG_TX_READ_TIMESTAMP", h.readTimestamp.toEpochMilli());
				txtMsg.setStringProperty("GG_TX_TIMESTAMP_STR", h.txTimestampStr);
				txtMsg.setIntProperty("GG_TXIND", h.getCurrentOp().getTxState().getState());

				txtMsg.setStringProperty("GG_XID", h.txPosition);
				txtMsg.setStringProperty("GG_ID", h.position);
				txtMsg.setStringProperty("GG_OPTYPE", h.getCurrentOp().getSqlType());
				txtMsg.setStringProperty("GG_OBJNAME", h.getCurrentOp().getTableName().getOriginalName());
				txtMsg.setStringProperty("GG_TABLE", h.getCurrentOp().getTableName().getShortName());
				txtMsg.setStringProperty("GG_SCHEMA", h.getCurrentOp().getTableName().getSchemaName());
				// GG_CATALOG is set only when the table name has a catalog, so consumers must
				// treat it as optional.
				if (h.getCurrentOp().getTableName().hasCatalogName())
					txtMsg.setStringProperty("GG_CATALOG", h.getCurrentOp().getTableName().getCatalogName());

				if (logger.isDebugEnabled())
					logger.debug("preparing to send JMS Text Message via handler='" + h.getName() + "', msg length=" + msg.length());

				GGMessage<TextMessage> ggMsg = null;

				// Notify lifecycle listeners only when some are registered.
				if (h.getLifeCycleListeners().size() > 0)
				{
					ggMsg = new GGMessage<TextMessage>(txtMsg);
					super.fireMessageLifeCycleListnersPreDeliver(ggMsg);
				}

				h.jmssender.sendTextMessage(txtMsg); // send the TextMessage

				// Notify lifecycle listeners only when some are registered.
				if (h.getLifeCycleListeners().size() > 0)
					super.fireMessageLifeCycleListnersPostDeliver(ggMsg);

				return true;
			}
			catch (Exception e)
			{
				// The exception is logged here and rethrown unchanged, so the caller decides
				// whether the failure is fatal.
				logger.error("Problem sending JMS message via handler='" + h.getName() + "': " + e, e);
				throw e;
			}
		}
	}
}
