/*
 * Receives JMS text messages, tags each with a generated sequence id and the time it was read, and
 * passes it to the VAM client. Acknowledgement is left to an ack manager picked in the
 * constructor, either session acknowledgement or local transactions; that manager also holds the
 * destination and transaction manager. JMSDataSourceFactory sets the VAM, transaction manager,
 * destination and connection factory right after construction, and a message consumer must be set
 * before start or receiveMessage. Without prefetch, callers poll receiveMessage, which opens a
 * transaction per call; with prefetch, start registers a listener instead. Failures in receive,
 * processing or commit roll the transaction back before rethrowing as GGException.
 */
package oracle.goldengate.messaging;

import java.util.Date;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import oracle.goldengate.datasource.AbstractDataSource;
import oracle.goldengate.datasource.MsgId;
import oracle.goldengate.datasource.MsgIdFactory;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.messaging.id.JmsMsgIdFactory;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.InstanceCounter;
import oracle.goldengate.util.TimeBombTester;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.JmsTransactionManager;

public class JMSDataSource extends AbstractDataSource {
	private static final Logger logger = LoggerFactory
			.getLogger(JMSDataSource.class);
	/**
	 * Both flags are captured once at class load, so the guarded debug and trace logging below
	 * follows the level in force then, not later changes.
	 */
	private static final boolean debugEnabled = logger.isDebugEnabled();
	private static final boolean traceEnabled = logger.isTraceEnabled();
	/**
	 * Incremented on construction and decremented in close; its text appears in the construction
	 * log line.
	 */
	private static final InstanceCounter counter = new InstanceCounter(1,
			JMSDataSource.class);

	private ConnectionFactory connectionFactory;
	private VamClient vamClient;
	private final MsgIdFactory<Message> msgIdGenerator;
	private final MsgAckManager ackMgr;

	// Log message size limit for readability.
	final int msgSummaryMax = Integer.getInteger("oracle.goldengate.jms.messageSummaryLength", 200);

	private MessageConsumer messageConsumer = null;
	/**
	 * A negative value polls without waiting, zero blocks until a message arrives, and a positive
	 * value waits up to that many milliseconds; see receiveMessage.
	 */
	private final long msgReceiveTimeout;
	private final boolean isPrefetchEnabled;
	
	// flag used for testing rollback
	private final TimeBombTester tester = new TimeBombTester(
			"About to force a crash...");

	public JMSDataSource(JMSDataSourceConfig config, DsMetaData meta) {
		super(config, meta);
		counter.increment();
		logger.info("Construct JMSDataSource, (" + counter + ")  : "
				+ getName());
		// noLocalTx is true when the local-transaction property is off, and then acknowledgement
		// follows the configured session mode instead of a transaction.
		boolean noLocalTx = !config.getBoolProperty(PropertyOption.Prop.JMS_LOCAL_TX);
		int ackMode = config.getSessionModeVal();
		// Boolean.getBoolean reads a JVM system property, so the transaction manager stays enabled
		// unless the JVM is started with that property set to true.
		boolean enableTxMgr = !Boolean.getBoolean("oracle.goldengate.jms.disableTx");
		this.isPrefetchEnabled = config.getBoolProperty(PropertyOption.Prop.JMS_PREFETCH);
		
		this.msgReceiveTimeout = config.getMsgReceiveTimeout();		
		
		logger.info("use JMS local transactions? " + !noLocalTx
				+ (noLocalTx ?
					", using message acknowledgement=" + PropertyOption.MsgSessionMode.getOption(ackMode)
					+ " (" + ackMode + ")" : "")
				);
		// The choice is fixed for the life of the instance, since ackMgr is final and every
		// transaction call below goes through it.
		ackMgr = (noLocalTx ? 
				new SessionAckManager(ackMode) :
				new TransAckManager(enableTxMgr)
				);
		
		logger.debug("JMS message receive timeout (ms): " + msgReceiveTimeout);
		logger.debug("JMS prefetching enabled: " + isPrefetchEnabled);
		msgIdGenerator = JmsMsgIdFactory.getFactory(config);
	}

	protected void setVam(VamClient vam) {
		vamClient = vam;
	}

	/**
	 * Used by JMSDataSourceFactory to set the JMS connection factory prior to starting.
	 * 
	 * @param factory connection factory
	 */
	protected void setConnectionFactory(ConnectionFactory factory) {
		logger.trace("setting connectionFactory: " + factory);
		this.connectionFactory = factory;
	}
	
	protected ConnectionFactory getConnectionFactory() {
		logger.trace("getting connectionFactory: " + connectionFactory);
		return connectionFactory;
	}

	
	/**
	 * Used by JMSDataSourceFactory to set the transaction manager required
	 * to handle JMS transactions.
	 * 
	 * @param transactionManager a JMS transaction manager.
	 */
	protected void setTransactionManager(JmsTransactionManager transactionManager) {
		// The ack manager, not this class, keeps the data source and the transaction manager;
		// createDataSource calls this right after construction.
		ackMgr.setDataSource(this, transactionManager);
	}

	protected void setMessageConsumer(MessageConsumer consumer) {
		this.messageConsumer = consumer;
	}

	protected MessageConsumer getMessageConsumer() {
		return messageConsumer;
	}

	public boolean isPrefetchEnabled() {
		return isPrefetchEnabled;
	}
	/**
	 * Used by JMSDataSourceFactory to set the destination (queue or topic).
	 * 
	 * @param dest JMS destination
	 */
	protected void setDestination(Destination dest) {
		ackMgr.setDestination(dest);
	}


	/**
	 * Commit current transaction; on failure, attempts a rollback and
	 * rethrows as a GGException.
	 */
	public synchronized void commitTx() {
		try {
			if (debugEnabled) {
				logger.debug("attempt to commit tx");
			}
			// If endTx or a stats update throws, the catch rolls back and rethrows; a failed
			// rollback is only logged, so the original cause is what surfaces.
			ackMgr.endTx();
			// One op and one tx are counted per commit, matching the one-message-per-transaction
			// assumption in processRecord.
			stats.opSent();
			stats.txSent();
			if (debugEnabled) {
				logger.debug("committed tx, updated stats: ops=" 
						+ stats.getOpSent());
			}
		} catch (Exception e) {
			logger.warn("Problem commiting transaction (attempting automatic rollback). "
					+ e.getMessage(), e);
			try {
				ackMgr.rollbackTx();
			} catch (Exception rb) {
				logger.warn("Unable to rollback transaction: " + rb.getMessage());
			}
			throw new GGException("Unable to commit transaction, "
					+ e.getMessage(), e);
		}
	}

	public synchronized void rollbackTx() {
		ackMgr.rollbackTx();
	}
	
	public void processRecord(TextMessage textMessage) {
		// Taken on entry, before stats and id generation, and carried in the Msg as the read time.
		long jmsReadTimestamp = System.currentTimeMillis();
		if (traceEnabled) {
			long dateTime = new Date().getTime();
			logger.trace("Date.getTime=" + dateTime + ", currentTimeMillis="
					+ jmsReadTimestamp);
		}
		stats.start();
		stats.opRecv();
		// for now, assume that each message is its own tx.
		stats.txRecv(); 

		// The message is registered with the ack manager before it is passed on, so the manager
		// already holds it when commitTx or rollbackTx is called.
		ackMgr.setCurrentMsg(textMessage);
		
		long seq_id_start = System.nanoTime();
		MsgId seqId = msgIdGenerator.getNext(textMessage);
		// Passing the start time lets the stats record how long the sequence id took to generate.
		stats.addToSeqIdGeneration(seq_id_start);

		Msg msg = new Msg(textMessage, seqId, jmsReadTimestamp);

		if (debugEnabled) {
			logger.debug("received message, updated stats:  "
					+ stats.getOpRecv());
			logger.debug("sending record to vam: " + vamClient);
		}
		vamClient.processRecord(msg);
	}
	
	/**
	 * Receive message from JMS destination and pass it on to the VAM.
	 * 
	 * @return true if a message was received and processed
	 */
	public boolean receiveMessage() {
		Message jmsMessage = null;
		boolean msgCallbackOccurred = false;
		long now = System.nanoTime();
		// A transaction is begun on every call, even when the receive returns nothing.
		ackMgr.beginTx();
		try {
			if (traceEnabled) {
				logger.trace(
						"messageConsumer => receiving (timeout="
								+ msgReceiveTimeout
								+ (msgReceiveTimeout < 0 ? " [RECEIVE_NO_WAIT]"
										: "")
								+ (msgReceiveTimeout == 0 ? " [BLOCKING_RECEIVE]"
										: "") + ")... messageConsumer="
								+ messageConsumer);
			}
			if (msgReceiveTimeout < 0) {
				// For example, a timeout of -1 takes this branch; 0 goes to receive(0), which in
				// JMS blocks with no time limit.
				jmsMessage = messageConsumer.receiveNoWait(); // receive immediately
			} else {
				jmsMessage = messageConsumer.receive(msgReceiveTimeout);
			}
			if (traceEnabled) {
				logger.trace(jmsMessage == null ? 
				    "no message to receive, returning EOF" :
				    "message received ["
				        + jmsMessage.getJMSMessageID() 
				        + "] (summary): "
				        + Convert.getSummary(jmsMessage.toString(), msgSummaryMax)
				    );
			}
		} catch (Exception ex) {
			logger.warn("Unable to receive message: " + ex, ex);
			ackMgr.rollbackTx();
			throw new GGException(
					"Unable to receive message. " + ex.getMessage(), ex);
		}
		finally {
			// Recorded in finally so that a failed receive still adds its wait time.
			stats.addToWaitingTimeNano(now);
		}
		if (tester.isReadyToCrash(1)) {
			throw new TimeBombTester.TimeBombException("TEST #1: After recv message, before pass to VAM.");
		}

		now = System.nanoTime();
		// Null means no message arrived within the timeout; the method then returns false without
		// touching the VAM.
		if (jmsMessage != null) {
			try {
				// A message that is not a TextMessage fails this cast, and the ClassCastException
				// is handled by the catch like any processing error, with a rollback.
				processRecord((TextMessage) jmsMessage);
				msgCallbackOccurred = true;
				if (tester.isReadyToCrash(2)) {
					throw new TimeBombTester.TimeBombException("TEST #2: After processRecord to VAM.");
				}
			} catch (Exception ex) {
				logger.warn("Exception while processing incoming JMS message. Existing transactions will rollback. " + ex, ex);
				ackMgr.rollbackTx();
				throw new GGException("Unable to receive message: " + ex, ex);
			} 
			finally {
				stats.addToProcessingTimeNano(now);
			}
		}
		if (tester.isReadyToCrash(3)) {
			throw new TimeBombTester.TimeBombException("TEST #3: After processRecord to VAM (outside of try/catch, no rollback)");
		}
		return msgCallbackOccurred;
	}

	@Override
	public String getStatusReport() {
		logger.debug("========= get status report ================");
		return super.getStatusReport();
	}

	@Override
	public String toString() {
		return super.toString() + ", from JMS destination=" 
		    + ackMgr.getDestination();
	}

	@Override
	public void close() {
		logger.info("Close JMSDataSource, " + getName());
		// Any transaction still open is rolled back before the counter drops and the parent
		// closes.
		ackMgr.rollbackTx();
		counter.decrement();
		super.close();
	}

	/**
	 * Delegates to parent and logs stats.
	 */
	@Override
	public void start() {
		super.start();

		// With prefetch, the provider hands each message to a MsgListener as it arrives, which puts it
		// into the buffer ahead of getRecord.
		if (isPrefetchEnabled) {
			MsgListener listener = new MsgListener();
			listener.setJmsDataSource(this);
			// The transaction is begun before the listener is registered, so it is already open
			// when the provider delivers the first message.
			ackMgr.beginTx();
			try {
				// A failed registration is rethrown as GGException after super.start has already
				// run.
				messageConsumer.setMessageListener(listener);
			} catch (JMSException e) {
				throw new GGException("Unable to register the message listener: " + e.getMessage(), e);
			}
		}

		// force stats warnings to be ignored
		stats.ignoreStatsWarnings(true);
		if (debugEnabled) {
			logger.debug("Starting JMSDataSource...");
			logger.debug("Stats (ignoring warnings): " + stats);
		}
	}

	/**
	 * Suspend and resume are not supported; both throw.
	 */
	public void suspend() {
		throw new UnsupportedOperationException("Unsupported operation.");
	}

	public void resume() {
		throw new UnsupportedOperationException("Unsupported operation.");
	}

}
