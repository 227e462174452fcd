package oracle.goldengate.messaging;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.ConnectionFactoryUtils;
import org.springframework.jms.connection.JmsTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * private transaction administrator class for jms data source.
 * controls demarcation of receipt of messages with respect to begin-end boundaries with commit or rollback.
 * 
 */
public class TransAckManager extends MsgAckManager
{
	private static final Logger logger = LoggerFactory.getLogger(TransAckManager.class);
	private static final boolean debugEnabled = logger.isDebugEnabled();
	
	private JmsTransactionManager		txManager;
	private TransactionStatus			txStatus;
	private final DefaultTransactionDefinition def				= new DefaultTransactionDefinition();
	private boolean				enabled				= true;
	
	public TransAckManager()
	{
		this(true);
	}
	
	/**
	 * When disabled, the constructor returns before the transaction definition gets its name,
	 * propagation and timeout.
	 */
	public TransAckManager(boolean isEnabled)
	{
		logger.debug("Creating TxMgr for transacted JMS sessions (enabled? " + isEnabled + ")");
		enabled = isEnabled;
		if (!enabled)
		{
			logger.warn("txManager not enabled.  "+ getStatus());
			return;
		}
		
		def.setName("GG_JmsConsumer");
		
		/*
		PROPAGATION_REQUIRED: Supports a current transaction, create a new one if none exists.
		PROPAGATION_SUPPORTS: Support a current transaction, execute non-transactionally if none exists.
		PROPAGATION_MANDATORY: Support a current transaction, throw exception if none exists.
		PROPAGATION_REQUIRES_NEW: Create a new transaction, and suspend the current transaction if one exists.
		PROPAGATION_NOT_SUPPORTED: Execute non-transactionally, suspend current transaction if one exists.
		PROPAGATION_NEVER: Execute non-transactionally, throw exception if a transaction exists.
		PROPAGATION_NESTED: Execute within a nested transaction if a current transaction exists.
		*/
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		// Spring timeouts are in seconds, so each transaction times out after 30 seconds.
		def.setTimeout(30);
	}
	
	
	/**
	 * The second argument must be a JmsTransactionManager or null; any other type fails the cast.
	 */
	@Override
	public void setDataSource(JMSDataSource ds, Object txMgr)
	{
		super.setDataSource(ds, txMgr);
		
		/*
		 * txMgr is the JmsTransactionManager; it can only be set once.
		 * A null transaction manager disables transactions.
		 */
		JmsTransactionManager t = (JmsTransactionManager)txMgr;
		// Once a non-null manager has been set, any further call throws ConfigException.
		if (txManager != null) throw new ConfigException("TransactionManager already set. Can't reset transaction manager in " + JMSDataSource.class.getSimpleName() + ". " + "Existing: [" + txManager + "], New: [" + t + "]");

		this.txManager		= t;

		logger.debug("initially set txManager (intial txStatus: "+txStatus+"), txMgr=" + this.txManager);
					
				
		// A null manager turns transactions off for this instance; nothing here sets enabled back
		// to true.
		if (txManager == null) 
		{
			logger.warn("Disabling transaction manager. JmsTransactionManager set to null.");
			this.enabled = false;
		}
		else
		{
			logger.debug("Set transaction manager (default timeout: " + txManager.getDefaultTimeout() + ")");
		}
		
	}

	
	@Override
	public void beginTx()
	{
		if (debugEnabled) logger.debug("======beginning new Tx...========");
		// Without a transaction manager the consumer is created once and reused, and the in-tx
		// flag is still tracked so callers see the same state changes.
		if (!enabled)
		{
			if (debugEnabled)logger.debug("txManager not enabled:  "+ getStatus());
			
			if (getDataSource().getMessageConsumer() == null)
			{
				if (debugEnabled) logger.trace("attempt to initialize message consumer");
				MessageConsumer mc = createMessageConsumer();
				getDataSource().setMessageConsumer(mc);
			}
			
			setInCurrentTx(true);
			return;
		}
		
		// An open transaction is reused unless it is marked rollback-only; that one is rolled back
		// first, so the new one starts clean.
		if (isInCurrentTx()) 
		{
			if (!txStatus.isRollbackOnly()) 
			{
				if (debugEnabled)	logger.debug("In existing tx; reuse existing tx. Status: " + getStatus());
				return;
			}
			if (debugEnabled) logger.debug("Inside existing tx, set to rollback only. Rollback and create new tx.");
			txManager.rollback(txStatus);		}
		
		try
		{	
			if (debugEnabled) logger.debug("try get tx from txMgr (status: " + getStatus() + ")");
			// PROPAGATION_REQUIRED joins a transaction already bound to the thread, or else starts
			// a new one.
			txStatus = txManager.getTransaction(def);
			
			if (debugEnabled) logger.trace("attempt to initialize message consumer from TransAckManager");
			// A new consumer is made for each transaction, so it reads through the session bound
			// to that transaction.
			MessageConsumer mc = createMessageConsumer();
			getDataSource().setMessageConsumer(mc);

			if (debugEnabled) logger.debug("got tx from txMgr (status=" + getStatus()+")");
		}
		catch(Exception e)
		{
			logger.warn("Problem starting new transaction: " + e.getLocalizedMessage(), e);
			// On failure the in-tx flag is left unchanged.
			throw new GGException("Unable to get transaction to receive message. " + e.getLocalizedMessage(), e);
		}
		setInCurrentTx(true);
	}

	@Override
	public void endTx()
	{
		if (debugEnabled)	logger.debug("======committing Tx...========");
		if (!enabled)
		{
			if (debugEnabled) logger.debug("txManager not enabled.  "+ getStatus());
			setInCurrentTx(false);
			return;
		}
		
		if (debugEnabled) logger.debug("txManager: (try) commit transaction: " + getStatus());
		// Committing the transacted session acknowledges every message received in it.
		txManager.commit(txStatus);
		if (debugEnabled) logger.debug("txManager: (done) commit transaction: "+ getStatus());
		
		setInCurrentTx(false);
	}

	@Override
	public void rollbackTx()
	{
		if (debugEnabled)	logger.debug("======rolling back Tx...========");
		if (!enabled)
		{	
			if (debugEnabled) logger.debug("txManager not enabled.  "+ getStatus());
			setInCurrentTx(false);
			return;
		}
		// Nothing is open after a commit or an earlier rollback (or before the first message).
		if (!isInCurrentTx())
		{
			if (debugEnabled) logger.debug("no open transaction to roll back: " + getStatus());
			return;
		}
		if (debugEnabled) logger.debug("txManager: (try) rollback transaction: " + getStatus());
		// Rolling back returns the messages received in this transaction for redelivery.
		txManager.rollback(txStatus);	
		if (debugEnabled) logger.debug("txManager: (done) rollback transaction" + getStatus());
		
		setInCurrentTx(false);
		// With prefetching the next transaction opens straight away, before the VAM asks for the
		// next message.
		if (getDataSource().isPrefetchEnabled())
		{
			if (debugEnabled) logger.debug("prefetch enabled: begin next transaction now, before VAM requests msg");
			beginTx();
		} 
		if (debugEnabled) logger.debug("after rollback, txStatus: " + txStatus);

		
	}
	
	@Override
	public final String getStatus()
	{
		// Works before any transaction exists; a null status is reported as such.
		return getInfo(txStatus);
	}

	
	private String getInfo(TransactionStatus t)
	{
		return (t == null) ? "in tx? " + isInCurrentTx() + " [txStatus is null]" :
			  ("In tx? " + isInCurrentTx() + " => txStatus["
					+ "hasSavepoint=" + t.hasSavepoint()
					+ ", isNewTx=" + t.isNewTransaction()
					+ ", isRollbackOnly=" + t.isRollbackOnly()
					+ "]");
	}
	
	@Override
	public synchronized MessageConsumer createMessageConsumer()
	{
		if (debugEnabled) logger.debug("attempt create MessageConsumer: destination='" + getDestination() + "'");
		MessageConsumer messageConsumer = null;
		Connection con = null;	// no existing connection to reuse
		
		try
		{
			if (debugEnabled)
			{
				if (enabled) 
				{
					int ts = txManager.getTransactionSynchronization();
					Object rf = txManager.getResourceFactory();
					logger.debug("getMessageConsumer: JmsTransactionManager getTransactionSynchronization= " + ts + ", ResourceFactory: " + rf);
				} else logger.debug("getMessageConsumer: JmsTransactionManager disabled.");
			}
			
			// With transactions disabled, the data source's factory is used instead of the
			// manager's.
			ConnectionFactory cf = (enabled) ? txManager.getConnectionFactory() : getDataSource().getConnectionFactory();
			
			// No connection is passed in; Spring supplies the session bound to the current
			// transaction, and the final true starts its connection. With transactions disabled no
			// transaction is bound, so a connection of its own gives an auto-acknowledge session
			// (endTx acknowledges nothing then).
			if (!enabled) con = cf.createConnection();
			Session session = (enabled) ? ConnectionFactoryUtils.getTransactionalSession(cf, con, true)
					: con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			
			if (debugEnabled)
			{
				boolean isTx = session.getTransacted();
				int ack = session.getAcknowledgeMode();
				PropertyOption.MsgSessionMode m = PropertyOption.MsgSessionMode.getOption(ack);
				
				logger.debug("got transactional session (TxMgr) (transacted=" + isTx
						+ ", ackMode=" + ack + " ["+ m +"]): " + session);
			}
			
			messageConsumer = session.createConsumer(
					getDestination());
			if (con != null) con.start();
			
			if (debugEnabled) logger.debug("created MessageConsumer (destination: " + getDestination() + "):" + messageConsumer);
		}
		catch(Exception ex)
		{
			String msg = String.format(MSG_UNABLE_TO_CREATE_MESSAGE_CONSUMER_1s_2s
					, getDestination(), ex.getLocalizedMessage());

			logger.warn(msg, ex);
			// A connection of its own (transactions disabled) is closed, and with it its session.
			if (con != null) try { con.close(); } catch (Exception e) { /* already failing */ }
			throw new GGException(msg, ex);
		}
		return messageConsumer;
	}	
}
