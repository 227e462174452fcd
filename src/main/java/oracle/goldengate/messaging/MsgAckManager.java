package oracle.goldengate.messaging;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the JMS transaction handling (begin, end, rollback) and the consumer; this
 * base class only keeps the shared state.
 */
public abstract class MsgAckManager
{
    static private final Logger logger = LoggerFactory.getLogger(MsgAckManager.class);
    static private final boolean debugEnabled = logger.isDebugEnabled();

    private Destination dest;
    private boolean inCurrentTx = false;
    private JMSDataSource ds;
    private Message currentMsg = null;

    /**
     * The first %s is the destination and the second is the failure reason.
     */
    protected static final String MSG_UNABLE_TO_CREATE_MESSAGE_CONSUMER_1s_2s = "Unable to create JMS message consumer for destination: '%s'. Reason: %s";

    protected MsgAckManager() {
    }
    
    public final void setDestination( Destination d )
    {
        logger.debug( "set destination:"+ d );
        dest = d; 
    }

    public final Destination getDestination()
    {
        logger.trace( "get destination:"+ dest );
        return dest;
    }
    
    /**
     * txMgr is not stored here; only the data source is kept.
     */
    protected void setDataSource( JMSDataSource ds, Object txMgr )
    {
        this.ds = ds;
    }
        
    final protected JMSDataSource getDataSource()
    {
        return ds;
    }
    
    /** Set the current message */
    public synchronized void setCurrentMsg( Message m )
    {
        // currentMsg is guarded by this object's lock, while dest and inCurrentTx are not
        // synchronized.
        currentMsg = m;
    }
    
    /** Get the current message */
    public synchronized Message getCurrentMsg()
    {
        return currentMsg;
    }
    
    /** is this operating in an existing JMS Tx */
    public final boolean isInCurrentTx()
    {
        return inCurrentTx;
    }
    
    /** set whether this is operating in an existing JMS Tx */
    public final void setInCurrentTx( boolean b )
    {
        inCurrentTx = b;
        // The guard checks debug, but the message is written at trace and only when the flag
        // becomes true.
        if( debugEnabled && b == true ) logger.trace( "setting flag: in transaction = "+b );
    }
    
    /** start new tx at JMS */
    public abstract void beginTx();

    /** end current tx at JMS */
    public abstract void endTx();

    /** rollback any pending msgs at JMS */
    public abstract void rollbackTx();
    
    public abstract String getStatus();

    public abstract MessageConsumer createMessageConsumer();

}
