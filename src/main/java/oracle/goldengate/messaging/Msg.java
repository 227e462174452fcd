package oracle.goldengate.messaging;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import oracle.goldengate.datasource.InvalidMsgIdException;
import oracle.goldengate.datasource.MsgId;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** wrapper class for messages delivered to GoldenGate JMS Adapter for Java (VAM) */
public class Msg
{
    /**
     * Enumeration of the "headers" defined by the JMS specification
     */
    public enum JMSHeaderType
    {
        /**
         * Constant names must match JMS header names exactly, because getProperty resolves header
         * names with a case-sensitive Enum.valueOf.
         */
        JMSMessageID, JMSCorrelationID, JMSTimestamp, JMSDeliveryMode, JMSExpires, JMSExpiration, JMSPriority, JMSType, JMSReplyTo;
        
        public String getValue( Message m ) throws JMSException 
        {
            if( traceEnabled ) logger.trace( "getting JMS header : '"+ this +"'" );

            try
            {
                // The switch is over the enum constant being asked for, and m is only the source
                // of the value.
                switch( this ) // this =the enum value (NOT "this" NOT the msg)
                {
                    case JMSMessageID: {
                        return m.getJMSMessageID();
                    }
                    case JMSCorrelationID: {
                        return m.getJMSCorrelationID();
                    }
                    case JMSTimestamp: {
                        return Long.toString( m.getJMSTimestamp() );
                    }
                    case JMSDeliveryMode: {
                        return Integer.toString( m.getJMSDeliveryMode() );
                    }
                    // JMSExpires is an alias: both names return the same expiration value as a
                    // decimal string.
                    case JMSExpires:
                    case JMSExpiration: {
                        return Long.toString( m.getJMSExpiration() );
                    }
                    case JMSPriority: {
                        return Integer.toString( m.getJMSPriority() );
                    }
                    case JMSType: {
                        return m.getJMSType();
                    }
                    case JMSReplyTo: {
                        // The reply-to Destination is turned into text with toString(), and a
                        // missing reply-to stays null.
                        Destination replyTo = m.getJMSReplyTo();
                        return (replyTo == null) ? null : replyTo.toString();
                    }
                    // Every constant has a case, so this branch is reached only if a constant is
                    // added without one.
                    default: {
                        final String err = String.format( "JMS Header type %s is undefined", this );
                        logger.warn( err + " => Message: "+ m ); 
                        throw new ConfigException(err);
                    }
                }
            }
            catch (JMSException e) {
                // The original JMSException is rethrown unchanged after the header name is logged.
                final String err = String.format( "Unable to get JMS Header for type %s", this );
                logger.warn( err + " => Message: "+ m );
                throw e;
            }
        }        
    }
    
    static private final Logger logger = LoggerFactory.getLogger(Msg.class);
    /**
     * Log levels are read once when the class loads, so later level changes do not affect these
     * flags.
     */
    static private final boolean debugEnabled = logger.isDebugEnabled();
    static private final boolean traceEnabled = logger.isTraceEnabled();
    
    private static final String PROP_GG_JMS_READ_TIMESTAMP = "GG_JMS_READ_TIMESTAMP";

    /** contains the JMS message */
    protected final Message msg;

    /** timestamp when message was read off the wire */
    final long jmsReadTimestamp;
    //Note: could use msg.getJMSTimestamp(), but this value can be set by JMS provider; read timestamp is always correct
    final Map<String, Object> /*prop = value*/ customProps = new HashMap();

    private final String txt;
    private final Object id; //TODO: String?

    private final String jmsMessageID; //original JMS MessageID, only retrieved in debug mode

    //-----------------------------------------------------------------------------------------------------------------
    
    public Msg( Message m, MsgId msgId, long timestamp )
    {
        jmsReadTimestamp = timestamp;
        String text = null;
        
        // The read time is stored as a Long under a "GG" name, so getProperty can return it before
        // any JMS lookup.
        customProps.put( PROP_GG_JMS_READ_TIMESTAMP, new Long(jmsReadTimestamp) );
        try {
            // A message that is not a TextMessage fails here with ClassCastException, which this
            // catch does not handle.
            text = ((TextMessage)m).getText();
        }
        catch( JMSException e )
        {
            if( text == null )
                logger.warn( "Cannot get JMS message text from message: "+ e.getMessage() + " => Message: " + m, e );
            throw new GGException( "Cannot get contents of JMS Message. "+ e.getMessage(), e );
        }
        
        msg = m;
        // A null body becomes "", so getText never returns null.
        txt = text == null ? "" : text;
        id = msgId.getID();
        // The JMS MessageID is fetched only in debug mode; otherwise the field holds a
        // placeholder.
        jmsMessageID = debugEnabled ? debugGetMsgId(m) : "[not retreived]"; //avoid retrieving the JMS MessageID when not debugging
        
        if( debugEnabled )
            logger.debug( "Construct Msg: id=\""+id+"\" [Received: "+ new Date(jmsReadTimestamp) +"] [JMS MessageID: "+ jmsMessageID +"]:"+ msg );
        // This check runs after the fields are set, so a null ID still fails construction and no
        // Msg is returned.
        if( id == null ) //quick sanity test
            throw new InvalidMsgIdException( "The message sequence ID was not set (msgId=null).  Check that that message ID creation factory is set appropropriately ("
                    + PropertyOption.Prop.JMS_MESSAGE_ID + ")" );
    }

    //for debugging only (should not be called in production for performance reasons)
    private static String debugGetMsgId( Message msg )
    {
        try {
            return msg.getJMSMessageID();
        }
        catch( JMSException e ) {
            logger.warn( "Cannot get JMS Message ID from message: "+ e.getMessage() + " => Message: " + msg, e );
            // On failure the ID is null, and debug logs then show "null".
            return null;
        }
    }

    //----------------------------------------------------------------

    @Override public String toString() {
        return "Msg {id = "+ getID() +", msg = "+ msg +"}"; //msg contains id
    }

    //----------------------------------------------------------------

    /** get the VAM internal id */
    public String getID()
    {
        if( debugEnabled ) 
            logger.debug( "get message id, orig JMS MessageID='"+ jmsMessageID +"', custom ID='"+id +"'" ); 
        // The constructor rejects a null id, so this cannot throw NullPointerException.
        return id.toString();
    }
    
    /**
     * Lookup order: custom props for names starting "GG", then a JMS header for names starting
     * 'J', then a JMS property. A null name fails, and "" fails at charAt(0).
     */
    public String getProperty( String name )
    {
        if( traceEnabled ) logger.trace( "getting JMS property: '"+ name+"', for msg='" + id + "'" );
        Object val = null;
        final boolean getGGProp = name.startsWith("GG");
        if( getGGProp ) //lookup item
            val = customProps.get(name);
        if( val == null )
        {
            try {
                //TODO: add configuration option to disable JMS Header lookup ??
                if( name.charAt(0) == 'J' ) //Optimize for invalid JMS Header if 1st char is 'J'
                {                    
                    try {
                        // A name that is not a header constant throws IllegalArgumentException,
                        // which is caught below.
                        final JMSHeaderType ht = Enum.valueOf( JMSHeaderType.class, name ); //check if it's a JMS header
                        val = ht.getValue(msg);
                        
                        if( traceEnabled ) 
                            logger.trace( "Got value through header, "+name +"='"+ val +"'" );
                    }
                    catch( IllegalArgumentException iae ) {
                        if( traceEnabled ) 
                            logger.trace( "Header value for '"+ name +"' not defined, trying property. "+ iae );
                        //not a JMS Header, so try jms property below
                    }
                }
                
                // A header that is present but null, such as an unset JMSCorrelationID, falls
                // through to a property lookup under the same name.
                if( val == null )
                    val = msg.getObjectProperty( name );
            }
            catch( JMSException e ) {
                // A failing header or property read is logged only, and the caller gets null.
                logger.warn( "Unable to retreive JMS property '"+ name +"'.  "+ e.getMessage(), e );
            }
        }

        // Non-string property values are returned through toString(), so an Integer 5 becomes "5".
        String sval = val==null ? null : val.toString();
        if( debugEnabled ) logger.debug( "Getting JMS property for msg='"+ id +"', name='"+name+"', value='"+ sval +"'" );
        return sval;
    }

    /** get the message contents */
    public String getText()
    {
        return txt;
    }
}
