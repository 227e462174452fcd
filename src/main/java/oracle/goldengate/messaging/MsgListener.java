/*
 * Receives JMS messages through the provider's listener callback and hands each one to the
 * JMSDataSource given to setJmsDataSource. Both onMessage overloads log in debug mode, then call
 * processMessage, which casts the message to TextMessage before calling processRecord. The data
 * source must be set before the first message arrives, because processMessage uses it without a
 * null check. printMessage is a separate logging aid that numbers messages from a shared counter,
 * prints text or map contents, and rejects other message types.
 */
package oracle.goldengate.messaging;

import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message Listener for JMS adaptor.
 * This callback is invoked by the JMS provider client when a message arrives.
 */
public class MsgListener
    implements MessageListener
{
    private static final Logger logger = LoggerFactory.getLogger(MsgListener.class);

    /**
     * Sequence number used only by printMessage; getAndIncrement hands out 0, 1, 2 in order even
     * when several threads log at once.
     */
    private final AtomicLong count = new AtomicLong(0);
    /**
     * Stays null until setJmsDataSource is called.
     */
    private JMSDataSource dataSource;

    /**
     * Create new instance
     */
    public MsgListener()
    {
        logger.debug("Created msg Listener");
    }

    /**
     * Set the data source
     * 
     * @param ds - target data source to send incoming messages
     */
    public void setJmsDataSource( JMSDataSource ds )
    {
        logger.debug("MsgListener: setJmsDataSource: "+ ds);
        dataSource = ds;
    }

    /**
     * Implements {@link MessageListener#onMessage}.
     */
    public void onMessage( Message msg )
    {   
        if( logger.isDebugEnabled() )
            logger.debug( "MsgListener, onMessage: =============" + msg + "\n=============" );

        processMessage( msg );
    }

    /**
     * Same as {@link #onMessage(Message)}; the session is not used.
     */
    public void onMessage( Message msg, Session sn )
    {
        if( logger.isDebugEnabled() )
            logger.debug( "MsgListener, onMessage: ============="+ msg +"\n=============" );

        processMessage( msg );
    }

    /**
     * Send the message to the adaptor, or anything else that can process it.
     * 
     * @param msg - the text message to send
     */
    public void processMessage( Message msg )
    {
        if( logger.isDebugEnabled() )
            logger.debug( "MsgListener: sending msg to JMSDataSource: "+ dataSource );

        // A message that is not a TextMessage fails this cast with ClassCastException before the
        // data source sees it.
        dataSource.processRecord( (TextMessage) msg );
    }

    /**
     * print message to output
     * 
     * @param message
     */
    protected void printMessage( Message message )
    {
        logger.debug( "MsgListener: print message: "+ message );

        if( message instanceof TextMessage )
        {
            try
            {
                // The counter is incremented before getText runs, so a getText that throws still
                // uses up a sequence number.
                logger.info("Msg Recv: (" + new Date() + ") " + "[" + count.getAndIncrement() + "]=>"
                        + ((TextMessage) message).getText());
            }
            catch( JMSException ex )
            {
                logger.info("====[error] msgRecv ex: "+ ex);
                // The JMSException is wrapped in an unchecked exception because this method
                // declares no checked exceptions; the broader catch below handles any other
                // failure the same way.
                throw new RuntimeException(ex);
            }
            catch (Exception ex2)
            {
                logger.info("====[error] msgRecv ex: "+ ex2);
                throw new RuntimeException(ex2);
            }
            // Returning here keeps a text message out of the else branch below, which throws for
            // every type that is not a map.
            return;
        }

        if( message instanceof MapMessage )
        {
            try
            {
                logger.info("Msg Recv: (" + new Date() + ") " + "[" + count.getAndIncrement() + "]=>");
                MapMessage map = (MapMessage) message;
                // Each map entry gets its own line with its key, the value's simple class name and
                // its string form.
                Enumeration<?> e = map.getMapNames();
                while (e.hasMoreElements())
                {
                    String key = e.nextElement().toString();
                    Object obj = map.getObject(key);
                    String val = obj.toString();
                    logger.info("  key=" + key + ", type=" + obj.getClass().getSimpleName() + ", value=" + val);
                }
            }
            catch( JMSException ex )
            {
                logger.info("====[error] msgRecv ex: "+ ex);
                throw new RuntimeException(ex);
            }
            catch (Exception ex2)
            {
                logger.info("====[error] msgRecv ex: "+ ex2);
                throw new RuntimeException(ex2);
            }
        }
        else
        {
            logger.info("Msg Recv: (" + new Date() + ") " + "[" + count.getAndIncrement() + "]=>" + message.getClass().getSimpleName() + ": " + message );
            // Any other message type is logged with its class name and then rejected.
            throw new IllegalArgumentException( "Message must be of type TextMessage: " + message );
        }
    }
}
