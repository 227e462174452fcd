/*
 * Operations become JMS messages here. operationAdded and transactionCommit first let the base
 * handler do its own work, then, depending on the mode, pass the formatted text to deliver.
 * deliver sends that text through the subclass's MessageTarget and turns the outcome into OK or
 * ABEND. Every JMS setter forwards to the shared MsgHelper, which also holds the life-cycle
 * listeners. MessageTarget reads those listeners back through getLifeCycleListeners and reads the
 * current transaction through getCurrentTx.
 */
package oracle.goldengate.messaging.handler;

import java.util.ArrayList;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.format.DsFormatter;
import oracle.goldengate.datasource.handler.FormattedOutputHandler;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.retry.RetryAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A formatted handler that sends its text as messages through {@link #getTarget()}: in operation mode one message
 * per operation as it is added, in transaction mode one message per transaction at commit. Each delivery is tried
 * under the handler's retry policy. The JMS settings are kept in {@link #msgH}.
 */
public abstract class FormattedMessageHandler extends FormattedOutputHandler implements MessagingHandler
{
	private static final Logger logger = LoggerFactory.getLogger(FormattedMessageHandler.class);

	/**
	 * Built with this handler so the helper's log lines carry this handler's name. It also owns
	 * the listener list that init and the target's fire methods walk.
	 */
	protected final MsgHelper msgH = new MsgHelper(this);

	private boolean sendDisabled = false;

	public FormattedMessageHandler(DsFormatter fmt)
	{
		super(fmt);
	}

	/**
	 * deliver calls this on every attempt, so the subclass decides which target each attempt goes
	 * through.
	 */
	@Override
	public abstract MessageTarget getTarget();

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData)
	{
		// The base init runs first. Any listener added through setCustom during configuration then
		// receives the same configuration and metadata as the handler.
		super.init(conf, metaData);
		for (GGMessageLifeCycleListener l : getLifeCycleListeners())
			l.init(conf, metaData);
	}

	@Override
	public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op)
	{
		// Outside operation mode the base status is returned unchanged. In operation mode the
		// result of deliver replaces it.
		GGDataSource.Status status = super.operationAdded(e, tx, op);
		if (isOperationMode())
			status = deliver(formatter.format(tx, op, op.getTableMetaData()));
		return status;
	}

	@Override
	public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx)
	{
		GGDataSource.Status status = super.transactionCommit(e, tx);
		// A transaction with no operations sends nothing and keeps the base status. Outside
		// operation mode, a transaction that does have operations sends exactly one message.
		if (!isOperationMode() && tx.getSize() > 0)
		{
			// The texts are joined with no separator. Two operations formatted as "A" and "B" go
			// out as the single message "AB".
			StringBuilder text = new StringBuilder();
			for (DsOperation op : tx)
				text.append(formatter.format(tx, op, op.getTableMetaData()));
			status = deliver(text.toString());
		}
		return status;
	}

	private GGDataSource.Status deliver(final String text)
	{
		// The text parameter is final so the anonymous action can capture it. Each attempt returns
		// what the target's send returns.
		RetryAction send = new RetryAction(getRetryPolicy())
		{
			@Override
			protected boolean action() throws Exception
			{
				return getTarget().send(text);
			}
		};
		try
		{
			// A false result from execute becomes ABEND. So does any exception escaping it, which
			// is logged together with the attempt count.
			return send.execute() ? GGDataSource.Status.OK : GGDataSource.Status.ABEND;
		}
		catch (Exception ex)
		{
			logger.error("handler '" + getName() + "': unable to deliver message after " + send.getAttemptCount() + " attempts: " + ex, ex);
			return GGDataSource.Status.ABEND;
		}
	}

	/**
	 * Exposes the inherited current transaction so that MessageTarget can build the Tx it hands to
	 * listeners.
	 */
	public DsTransaction getCurrentTx()
	{
		return currentTx;
	}

	public boolean isSendDisabled()
	{
		return sendDisabled;
	}

	public void setSendDisabled(boolean b)
	{
		sendDisabled = b;
	}

	@Override
	public ArrayList<GGMessageLifeCycleListener> getLifeCycleListeners()
	{
		// Returns the helper's own list rather than a copy, so a caller that changes it changes
		// which listeners are told.
		return msgH.getLifeCycleListeners();
	}

	@Override
	public void addMessageLifeCycleListener(GGMessageLifeCycleListener listener)
	{
		msgH.addMessageLifeCycleListener(listener);
	}

	/**
	 * Takes the handler's "custom" setting: a comma separated list of listener class names, each
	 * created and added in order.
	 */
	@Override
	public void setCustom(String messageLifeCycleListenerList)
	{
		msgH.setCustom(messageLifeCycleListenerList);
	}

	/**
	 * Each setter stores its value in msgH. The matching isSet method reports whether the setting
	 * was ever given, which decides whether updateProp overrides the properties file.
	 */
	public void setDestination(String d) { msgH.setDestination(d); }
	public String getDestination() { return msgH.getDestination(); }
	public boolean isSetDestination() { return msgH.isSetDestination(); }

	public void setPhysicalDestination(String d) { msgH.setPhysicalDestination(d); }
	public String getPhysicalDestination() { return msgH.getPhysicalDestination(); }
	public boolean isSetPhysicalDestination() { return msgH.isSetPhysicalDestination(); }

	/**
	 * A second property name for the same setting as destinationType.
	 */
	public void setQueueOrTopic(String type) { setDestinationType(type); }
	public void setDestinationType(String type) { msgH.setDestinationType(type); }
	public PropertyOption.MsgQueueOrTopic getDestinationType() { return msgH.getDestinationType(); }
	public boolean isSetDestinationType() { return msgH.isSetDestinationType(); }

	public void setPriority(int p) { msgH.setPriority(p); }
	public int getPriority() { return msgH.getPriority(); }
	public boolean isSetPriority() { return msgH.isSetPriority(); }

	/**
	 * The value arrives as text so that MsgHelper can parse it and report a non-number as a
	 * ConfigException.
	 */
	public void setTimeToLive(String ms) { msgH.setTimeToLive(ms); }
	public long getTimeToLive() { return msgH.getTimeToLive(); }
	public boolean isSetTimeToLive() { return msgH.isSetTimeToLive(); }

	public void setUser(String u) { msgH.setUser(u); }
	public String getUser() { return msgH.getUser(); }
	public boolean isSetUser() { return msgH.isSetUser(); }

	public void setPassword(String p) { msgH.setPassword(p); }
	public String getPassword() { return msgH.getPassword(); }
	public boolean isSetPassword() { return msgH.isSetPassword(); }

	public void setPersistent(boolean b) { msgH.setPersistent(b); }
	public boolean isPersistent() { return msgH.isPersistent(); }
	public boolean isSetPersistent() { return msgH.isSetPersistent(); }
}
