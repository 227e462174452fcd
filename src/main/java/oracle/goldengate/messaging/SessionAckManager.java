package oracle.goldengate.messaging;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session mode; {@link Session#CLIENT_ACKNOWLEDGE} is the default
 *
 */
public class SessionAckManager extends MsgAckManager
{
	private static final Logger	logger			= LoggerFactory.getLogger(SessionAckManager.class);
	private static final boolean debugEnabled	= logger.isDebugEnabled();
	private static final boolean traceEnabled	= logger.isTraceEnabled();
	
	/**
	 * Message Session acknowlegement mode, to use on {@link Connection#createSession(boolean, int)} when creating {@link MessageConsumer} objects
	 * <p>
	 * {@link PropertyOption.MsgSessionMode}
	 * <p>
	 * Use {@code PropertyOption.MsgSessionMode.getOption(int)} to obtain the object from an int,
	 * or {@code PropertyOption.MsgSessionMode.getOption(String)} from a string
	 * <p>
	 * {@link Session#CLIENT_ACKNOWLEDGE} is default
	 * <p>
	 * Example Usage:  {@link SessionAckManager#setAckMode(int)}, {@link SessionAckManager#setAckMode(String)}
	 * <p>
	 * Used by {@link SessionAckManager#createMessageConsumer()}
	 */
	protected PropertyOption.MsgSessionMode	ackModeE;
	protected int							ackMode;
	
	protected Session						session			= null;
	protected Connection					con				= null;
	protected ConnectionFactory				cf				= null;
	protected MessageConsumer				messageConsumer	= null;
	
	/**
	 * Defaults to client acknowledgement, so received messages stay unacknowledged until endTx
	 * acknowledges the current message.
	 */
	protected SessionAckManager()
	{
		this(PropertyOption.MsgSessionMode.client.getValue());
	}
	
	/**
	 * The argument is normalised through MsgSessionMode, so ackMode holds the enum's value rather
	 * than the raw int.
	 */
	public SessionAckManager(int mode)
	{
		
		ackModeE = PropertyOption.MsgSessionMode.getOption(mode);
		ackMode = ackModeE.getValue();
		logger.debug("Created session ack mgr(arg=" + mode + ") mode=" + ackMode + " (" + ackModeE + ")");
	}
	
	/**
	 * Set the {@link PropertyOption.MsgSessionMode} {@link MessageConsumer} acknowledgment mode
	 * 
	 * @param m	==> see {@link PropertyOption.MsgSessionMode}
	 */
	public void setAckMode(int m)
	{
		ackMode  = m;
		ackModeE = PropertyOption.MsgSessionMode.getOption(m);
		logger.debug("Set (int=" + m + ") session ack mode=" + ackMode + " (" + ackModeE + ")");

	}
	
	
	
	/**
	 * Only sessions created afterwards use the new mode; createMessageConsumer reads ackMode when
	 * it creates the session.
	 */
	public void setAckMode(String m)
	{
		ackModeE = PropertyOption.MsgSessionMode.getOption(m);
		ackMode = ackModeE.getValue();
		logger.debug("Set (str="+m+") session ack mode="+ ackMode + " (" + ackModeE + ")");
	}
	
	/* (non-Javadoc)
	 * @see oracle.goldengate.messaging.MsgAckManager#beginTx()
	 */
	@Override
	public void beginTx()
	{
		if (debugEnabled) logger.debug("======beginning new Tx (non-transacted session), ack msgs ["+ackModeE+"]...========");
			
		// The consumer is created once and kept on the data source, so later transactions reuse
		// it.
		if (getDataSource().getMessageConsumer() == null)
		{
			if (traceEnabled) logger.trace("attempt to initialize message consumer from TransAckManager");
			MessageConsumer mc = createMessageConsumer();
			getDataSource().setMessageConsumer(mc);
		}
	}

	/* (non-Javadoc)
	 * @see oracle.goldengate.messaging.MsgAckManager#endTx()
	 */
	@Override
	public void endTx()
	{
		Message m = getCurrentMsg();
		if (debugEnabled) logger.debug("======committing Tx (non-transacted session), ack msgs ["+ackModeE+"], msg=" + (m == null ? "null" : m.hashCode()));
		// With no current message there is nothing to acknowledge, and no exception is raised.
		if (getCurrentMsg() == null) return;
		try
		{
			if (traceEnabled) logger.trace("acknowledge message (JMSMessageID=" + m.getJMSMessageID()  + ""
					 + ", JMSCorrelationID=" + m.getJMSCorrelationID() + ")");

			// In CLIENT_ACKNOWLEDGE mode this acknowledges every message the session has consumed
			// so far, not only this one.
			m.acknowledge();
		}
		catch (JMSException ex)
		{
			String msg = "Unable to acknowledge JMS message: " + ex;
			logger.warn(msg);
			// The failure is rethrown, so the caller never sees the transaction as completed.
			throw new GGException(msg, ex);
		}
	}

	/* (non-Javadoc)
	 * @see oracle.goldengate.messaging.MsgAckManager#rollbackTx()
	 */
	@Override
	public void rollbackTx()
	{
		if (debugEnabled) 	logger.debug("======rolling back Tx (non-transacted session), ack msgs ["+ackModeE+"]...========");

		// recover() restarts delivery from the oldest unacknowledged message, so rolled-back
		// messages are delivered again. A failure is logged at debug level only and otherwise
		// ignored.
		// No session exists before the first message was asked for, so there is nothing to recover.
		if (session == null) return;
		try
		{
			session.recover();
		} catch (JMSException e) {
			if (debugEnabled) logger.debug("Unable to recover JMS session (ignoring): session" + session + " / exception: " + e);
		}		
	}

	/* (non-Javadoc)
	 * @see oracle.goldengate.messaging.MsgAckManager#getStatus()
	 */
	@Override
	public String getStatus()
	{
		return "in tx? " + isInCurrentTx();
	}

	/* (non-Javadoc)
	 * @see oracle.goldengate.messaging.MsgAckManager#createMessageConsumer()
	 */
	@Override
	public MessageConsumer createMessageConsumer()
	{
		Destination dest = getDestination();
		if (debugEnabled) logger.debug("attempt create MessageConsumer: destination='" + dest + "'");
		
		try
		{
			cf = getDataSource().getConnectionFactory();
			// Each call opens a new connection and session and overwrites con, session and
			// messageConsumer.
			con = cf.createConnection(); 
			 
			// false asks for a non-transacted session, so acknowledgement follows ackMode alone.
			session = con.createSession(false, ackMode);
			if (debugEnabled)
			{
				boolean isTx = session.getTransacted();
				int ack = session.getAcknowledgeMode();
				PropertyOption.MsgSessionMode m = PropertyOption.MsgSessionMode.getOption(ack);

				logger.debug("from connection (" + con + "), got non-transacted session (SessionMgr) (transacted=" + isTx + ", ackMode=" + ack + " ["+ m +"]): " + session);
			}
			 
			messageConsumer = session.createConsumer(
					getDestination());

			if (debugEnabled) logger.debug("created MessageConsumer (destination: " + dest + "):" + messageConsumer);
			
			// Messages are only delivered once the connection is started, so this comes after the
			// consumer exists.
			con.start();
			if (debugEnabled) logger.debug("started connection delivery of messages: " + con);
		}
		catch(Exception ex)
		{
			String msg = String.format(MSG_UNABLE_TO_CREATE_MESSAGE_CONSUMER_1s_2s
					, dest, ex.getLocalizedMessage());

			logger.warn(msg, ex);
			// The connection opened above is closed, and with it its session, so a failed attempt
			// leaves nothing open.
			if (con != null) try { con.close(); } catch (Exception e) { /* already failing */ }
			con = null;
			session = null;
			throw new GGException(msg, ex);
		}
		return messageConsumer; 
	}

}
