package oracle.goldengate.messaging;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.goldengate.util.Convert;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of a buffer used to maintain incoming JMS messages prior to callers requesting contents. 
 * This implementation will deal with producer/consumer threads in FIFO order.
 */
public class MsgBuffer
{
    static private final Logger logger = LoggerFactory.getLogger(MsgBuffer.class);
    static private final boolean isDebugEnabled = logger.isDebugEnabled();

    /**
     * This is read from a system property once per instance; the default is 200 characters.
     */
    final int msgSummaryMax = Integer.getInteger( "oracle.goldengate.jms.messageSummaryLength", 200 ); //max num BYTES/CHARS to send to log file;

    private final AtomicLong totalMsgsReceived = new AtomicLong(0), 
        totalMsgsDelivered = new AtomicLong(0), 
        totalAcksRequested = new AtomicLong(0), 
        totalAcks = new AtomicLong(0), 
        totalGetTextCalls = new AtomicLong(0);
    
    /** stores incoming messages until they are requested through getText() */
    private final LinkedBlockingQueue<Msg> receiveBuf; 
    
    /**
     * This counter is kept apart from the queue. It goes up only after put returns and down after
     * a take, so it can briefly differ from receiveBuf.size().
     */
    private final AtomicInteger receiveBuf_count = new AtomicInteger(0); 
    /**
     * This count goes up once per delivered message and back to zero in acknowledge().
     */
    private final AtomicInteger pendingAck_count = new AtomicInteger(0); //number of delivered messages not yet acknowledged

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Create new instance
     * @param depth - max size of internal FIFO queue used to store incoming messages
     */
    public MsgBuffer( int depth )
    {
        // depth bounds the queue so that put blocks producers when it is full. A depth of 0 or
        // less makes LinkedBlockingQueue throw IllegalArgumentException.
        receiveBuf = new LinkedBlockingQueue(depth);
    }

    //-----------------------------------------------------------------------------------------------------------------

    /** Store an incoming message on the internal buffer (blocks while the buffer is full) */
    public void put( Msg m )
    {
        try
        {
            if( isDebugEnabled ) logger.debug( "[MsgBuffer] (try) attempt to store msg" );
            
            // This blocks until space frees up; an interrupt while waiting leaves the message
            // unstored.
            receiveBuf.put(m);
            int bufCount = receiveBuf_count.getAndIncrement(); // # items currently in buffer
            
            if( isDebugEnabled ) logger.debug( "[MsgBuffer] (done) msg stored on internal buffer. Current msg buffer count: "+ (bufCount+1) +" (was: " + bufCount + ")" );

            //TODO: add flag in configuration file "ENABLE_PERFORMANCE_STATS", and add guard around collecting this info
            long count = totalMsgsReceived.incrementAndGet();
            if( isDebugEnabled ) logger.debug( "[MsgBuffer] total messages received: " + count );
        }
        catch( InterruptedException ex2 )
        {
            if( isDebugEnabled ) logger.debug( "[MsgBuffer] unable to push received message on internal queue: "+ ex2.getMessage() );

            // The ID and JMS timestamp are gathered for the error text; the timestamp stays 0 if
            // it cannot be read.
            String msgID = m.getID();
            long msgTS = 0;
            try { 
                msgTS = m.msg.getJMSTimestamp();  
            }
            catch( JMSException e ) {
                if( isDebugEnabled ) logger.debug( "[MsgBuffer] Can't get JMS TimeStamp: "+ e );
            }
            
            throw new GGException( "Unable to process incoming message: can not store message to buffer. (Msg ID: ["+ msgID +"], Msg Timestamp: ["+ msgTS +"]", ex2 );
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //Receive callbacks from caller
    
    /** Waits indefinitely until a message is available */
    public Msg getText() {
        return getText( -1, TimeUnit.MILLISECONDS );
    }

    /**
     * Receive callback from caller.
     * 
     * Get the text message payload.
     * 
     * @param waitPeriod - -1 = forever; 0 = noWait (don't wait if no data avaialble); > 0 = wait time in milliseconds
     * @return null if no messages available
     * @throws GGException - when interrupted waiting
     */
    public Msg getText( int waitPeriod )
    {
        return getText( waitPeriod, TimeUnit.MILLISECONDS );
    }

    /**
     * Take the next message from the internal buffer.
     * 
     * @param waitPeriod - -1 = forever; 0 = noWait (don't wait if no data avaialble); > 0 = wait time in the given unit
     * @param unit - time unit of waitPeriod
     * @return null if no messages available
     */
    protected Msg getText( int waitPeriod, TimeUnit unit )
    {
        TextMessage textMsg = null;
        Msg item = null;

        try
        {
            if( isDebugEnabled ) logger.debug( "[MsgBuffer] (try) waiting to 'take()' message from internal buffer (blocking...)...." );
            
            // -1 blocks until a message arrives, and 0 returns at once. Any other value is a timed
            // wait, and a negative one such as -5 also returns at once when the queue is empty.
            item = waitPeriod == -1 ? receiveBuf.take() : 
                   waitPeriod ==  0 ? receiveBuf.poll() : 
                   receiveBuf.poll( waitPeriod, unit );
            
            if( item == null ) {
                // This counts only calls that found no message, and only in debug mode.
                if( isDebugEnabled ) totalGetTextCalls.incrementAndGet();
                return item;
            }

            // The Msg constructor already cast this to TextMessage, so this cast holds.
            textMsg = (TextMessage) item.msg; //cast to TextMessage
            
            int buf_count = receiveBuf_count.decrementAndGet();
            
            long count = totalMsgsDelivered.incrementAndGet();
            // The message counts as pending from here until the next acknowledge().
            int newPending = pendingAck_count.incrementAndGet();
            if( isDebugEnabled ) 
            {
                logger.debug( "[MsgBuffer] (done) msg removed from internal buffer, size=" + buf_count +", "+ 
                    "delivered=" + count +", " +
                    "total acks="+ totalAcks + ", " +
                    "total 'getText' calls="+ totalGetTextCalls );
                logger.debug( "[MsgBuffer] (done) incremented pending acks="+ newPending +", item: "+ item );
            }
        }
        catch( InterruptedException ex )
        {
            final String errMsg = "Interrupted while VAM was attempting to receive data. "+ ex.getMessage();
            logger.warn( errMsg, ex );
            throw new GGException( errMsg, ex );
        }

        // A text read failure here throws after the message has already left the buffer and been
        // counted as pending.
        if( isDebugEnabled )  //only fetch the text for the log summary in debug mode
        {
            try {
                String text = textMsg.getText();
                logger.debug( "[MsgBuffer] message being delivered to VAM (summary): "+ Convert.getSummary(text,msgSummaryMax) );
            }
            catch( JMSException ex ) {
                final String errMsg = "Unable to get text from message (in debug mode). "+ ex.getMessage();
                logger.warn( errMsg, ex );
                throw new GGException( errMsg, ex );
            }
        }
        return item;
    }

    /**
     * This returns at most len leading characters, so snip("abcdef", 3) is "abc" and snip("ab", 3)
     * is "ab". A negative len throws.
     */
    static String snip( String s, int len )
    {
        return s.substring(0,s.length() <= len ? s.length() : len ); 
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    /** 
     * Clear the count of messages delivered since the last acknowledgement.
     * 
     * @return the actual number of messages acknowleged 
     */
    public synchronized int acknowledge()
    {
        // The count is read and reset in one step, so a message that getText delivers meanwhile
        // counts toward the next acknowledge; that value is what the caller gets back.
        int numAcks = pendingAck_count.getAndSet(0); //num items processed inside current tx

        if( isDebugEnabled ) logger.debug( "[MsgBuffer] begin acknowlege(), current ack's pending: "+ numAcks );
            
        long count = totalAcksRequested.incrementAndGet();
        if( isDebugEnabled ) logger.debug( "[MsgBuffer] total acks requested (number of times 'acknowledge()' called): " + count );

        // This adds to the running total only; the log line confirms the JMS transaction is not
        // committed here.
        long tmpCnt = totalAcks.addAndGet(numAcks);
        if( isDebugEnabled ) 
            logger.debug( "[MsgBuffer] cleared pending ack's (JMS TX not committed yet). Num msgs acknowleged this time="+ numAcks +"; total acks="+ tmpCnt+ "; total msg delivered=" + totalMsgsDelivered );
        
        return numAcks;
    }

    //-----------------------------------------------------------------------------------------------------------------
}
