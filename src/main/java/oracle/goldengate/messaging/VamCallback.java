package oracle.goldengate.messaging;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VamCallback
{
	private static final Logger	logger		= LoggerFactory.getLogger(VamCallback.class);
	private static final boolean debugEnabled = logger.isDebugEnabled();
	private static final boolean traceEnabled = logger.isTraceEnabled();

	private final static String CTRL_CLOSE = "close";
	/**
	 * Holds at most 10 control messages; close() blocks while the queue is full.
	 */
	private final LinkedBlockingQueue<String> vam_control = new LinkedBlockingQueue<String>(10);
	private final Thread vamControlThread;
	
	private final MsgBuffer 	buf				;

	protected final JMSDataSource dataSource;
	private final boolean usePrefetch;
	
	public VamCallback(final MsgBuffer m, JMSDataSource ds)
	{
		this.buf = m;
		this.dataSource = ds;
		
		usePrefetch = ds.isPrefetchEnabled();
		logger.debug("initializing VamCallbackJNI " + (usePrefetch ? "(prefetching messages)" : "(pulling msgs on demand)"));
		
		// close() rolls back and then only queues a request; this thread closes the data source, so close() does not
		// wait for that to finish.
		vamControlThread = new Thread()
		{
			public void run()
			{
				logger.info("Started: JniVam control thread...");
				String s = "";
				// The loop ends only after a close message; an interrupt is logged and the thread
				// waits again.
				while (!s.equals(CTRL_CLOSE))
				{
					try
					{
						s = vam_control.take();
						if (s.equals(CTRL_CLOSE))
						{
							logger.warn("closing callback in progress...");
							dataSource.close();
						}
						else logger.info("received VAM control message: " + s);
					}
					catch(InterruptedException ex)
					{
						logger.warn("control threads interrupted...." + ex);
					}
				}
				logger.debug("Completed: JniVam control thread exiting....");	
			}
		};
		vamControlThread.start();
		
	}

	/**
	 * @return Msg or null if no messages
	 */
	public Msg getRecord()
	{
		/*
		 * if prefetching is NOT enabled, receive the next message into the buffer first;
		 * if prefetching, the message is taken directly from the buffer.
		 */
		Msg m;
		// With prefetch the buffer is filled elsewhere. Without it one message is received on
		// demand, and null is returned if none arrived.
		if (usePrefetch)
		{
			logger.debug("VamCallback.getRecord... prefetching ENABLED");
			m = buf.getText();
		}
		else
		{
			if (traceEnabled) logger.trace("VamCallback.getRecord: try to receive JMS message: dataSource="+ dataSource.hashCode());
			boolean success = dataSource.receiveMessage();
			if (debugEnabled) logger.debug("JMS message received? " + success);
			m = success ? buf.getText() : null;
		}
		
		logger.debug("VamCallback.getRecord, get text from buffer");
		return m;
	}
	
	/**
	 * Commits the source transaction if messages are pending acknowledgement.
	 * @return always true
	 */
	public synchronized boolean acknowledge()
	{
		// Commits only when the buffer reports pending acknowledgements; otherwise nothing
		// happens, and true is still returned.
		int pendingAcks = buf.acknowledge();
		if (pendingAcks > 0)
		{
			if (debugEnabled) logger.debug("(try) attempting to call commit on the dataSource: " + dataSource + " => pending msg acknowlegements to commit: " + pendingAcks);
			dataSource.commitTx();
			if (debugEnabled) logger.debug("(done) acknowledge:  committed source JMS transaction (" + pendingAcks + ")");
		}
		else
		{
			logger.debug("there shouldn't be anything to acknowlege, no messages pending commit. Ignoring VAM ack callback: " + dataSource);
		}
		return true;
	}
	
	/**
	 * Acknowledges all pending messages; the id is ignored.
	 * @param id String
	 * @return boolean
	 */
	public synchronized boolean acknowledge(String id)
	{
		if (traceEnabled) logger.trace("acknowlege( id = "+id+") (ignoring ID)");
		return acknowledge();
	}
	
	public void rollback()
	{
		logger.info("rollback source transacation");
		dataSource.rollbackTx(); //Rollback messages previously read
	}
	
	public void close()
	{
		logger.info("close callback: Shutdown request from VAM");
		// Messages not acknowledged are rolled back here, on the thread that received them: a JMS
		// transaction is bound to that thread, and the control thread's close then finds none open.
		rollback();
		try
		{
			vam_control.put(CTRL_CLOSE);
		}
		catch(InterruptedException ex)
		{
			logger.warn("Unable to tell JMS consumer to shutdown. " + ex.getMessage());
		}
		
	}	
		
}
