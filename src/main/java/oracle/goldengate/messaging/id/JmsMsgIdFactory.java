/*
 * Builds MsgId objects for JMS messages under several schemes: fixed JMS headers, a named
 * property, a time-seeded counter, a constant, and ActiveMQ or WebSphere MQ ID transforms. The
 * outer factory works in one of two modes, fixed by its constructor. The no-argument form hands
 * each message to a GG_ID property factory, while the string form picks a HeaderType whose value
 * is read for each message. getFactory obtains a factory from the configured message ID type. Most
 * IDs wrap the message and read it only when getID is called.
 */
package oracle.goldengate.messaging.id;

import javax.jms.JMSException;
import javax.jms.Message;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.MsgId;
import oracle.goldengate.datasource.MsgIdFactory;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsMsgIdFactory implements MsgIdFactory<Message> {

  private final static Logger logger = LoggerFactory.getLogger(JmsMsgIdFactory.class);

  private static final String MSG_UNABLE_TO_GET_HEADER_1s = "Unable to get JMS message header for type: %s";

  /**
   * Non-null only after the no-argument constructor; getNext uses it in preference to headerType.
   */
  private MsgIdFactory<Message> factory = null;

  /**
   * Set only by the string constructor; it stays null in the no-argument mode.
   */
  private HeaderType headerType;



  public static enum HeaderType {
    /**<p>Use the JMS Header, JMSMessageID.
     */
    id("JMSMessageID"),

    /**<p>Use the JMS Header, JMSCorrelationID.
     */
    cid("JMSCorrelationID"),

    /**<p>Use the JMS Header, JMSTimeStamp.
     */
    tstamp("JMSTimeStamp")
    ;

    private final String desc;
    HeaderType(String desc) {
      this.desc = desc;
    }
    /**
     * Returns the JMS header name rather than the constant name, and that is what the error
     * messages show.
     */
    public final String toString() { return this.desc; }

    public String getID(Message m) {
      try {
        switch(this) {

        case id: return m.getJMSMessageID();
        case cid: return m.getJMSCorrelationID();
        // The timestamp is a long, so it is given back as its decimal text.
        case tstamp: return Long.toString(m.getJMSTimestamp());

        // Reached only by a constant with no case above; each of the three has one.
        default:
          String err = String.format(MSG_UNABLE_TO_GET_HEADER_1s, toString());
          logger.warn(err + " => Message: " + m);
          throw new ConfigException(err);
        }
      } catch(JMSException e) {
        String err = String.format(MSG_UNABLE_TO_GET_HEADER_1s, toString());
        logger.warn(err + " => Message: " + m);
        // A JMSException from the provider is wrapped as GGException, not as ConfigException as in
        // the default branch.
        throw new GGException(err, e);
      }

    }

  }

  public JmsMsgIdFactory() {
    logger.debug("creating msgID factory for basic JMS header values: " +  this.getClass().getName());
    factory = new HeaderMsgIdFactory("GG_ID");
  }

  public JmsMsgIdFactory(String t) {
    try {
      // Any exception from the lookup is logged with the valid header names and rethrown as
      // ConfigException, so a failing setting stops construction.
      headerType = (HeaderType)PropertyOption.getOption(t, HeaderType.values());
    } catch(Exception e) {
       logger.warn("Unable to determine what JMS message header field should be used to generate a message ID. " +
           "Given: '" + t + "'; valid values: " + Convert.arrayToString(HeaderType.values()));
       throw new ConfigException("Unable to get JMS message header for type: '"+t+"'; "
           + "valid values: " + Convert.arrayToString(HeaderType.values()), e);
    }
  }

  /**
   * Gives every message the ID "0", so these IDs carry no order or uniqueness.
   */
  public static class ValueMsgIdFactory implements MsgIdFactory<Message> {

    public ValueMsgIdFactory() {
      logger.debug("creating msgID factory for no-op msg ID creation (always returns '0'): " +  this.getClass().getName());
    }

    public MsgId getNext(Message msg) {
      return new MsgId() {
        private final String val = "0";

        @Override
        public Object getID() {
          return val;
        }
      };
    }

  }

  public static class TimeMsgIdFactory implements MsgIdFactory<Message> {

    public TimeMsgIdFactory() {
      logger.debug("creating msgID factory for time-based msg ID creation: " + this.getClass().getName());
    }

    /**
     * Ignores the message; each ID comes from the counter shared by all TimeMsgId objects.
     */
    public TimeMsgId getNext(Message msg) {
      return new TimeMsgId();
    }

  }



  public static class ActiveMqMsgIdFactory implements MsgIdFactory<Message> {

    public ActiveMqMsgIdFactory() {
      logger.debug("creating msgID factory for activemq: " +  this.getClass().getName());
    }

    @Override
    public ActiveMqMsgId getNext(Message m) {
      return new ActiveMqMsgId(m);
    }

  }

  public static class WebSphereMqMsgIdFactory implements MsgIdFactory<Message> {

    public WebSphereMqMsgIdFactory() {
      logger.debug("creating msgID factory for msg ID creation: " +  this.getClass().getName());
    }

    @Override
    public WebSphereMqMsgId getNext(Message m) {
      logger.debug("getNext method of: " + this.getClass().getName());
      return new WebSphereMqMsgId(m);
    }

  }

  public static class GGHeaderMsgIdFactory extends HeaderMsgIdFactory {

    public GGHeaderMsgIdFactory() {
      super("GG_ID");
      logger.debug("creating msgID factory for predefined GG header (GG_ID):"  + this.getClass().getName());
    }

  }

  /**
   * Each ID gets the header key current when getNext runs, so setHeader affects only IDs made
   * afterwards.
   */
  public static class HeaderMsgIdFactory implements MsgIdFactory<Message> {

    private String header;

    public HeaderMsgIdFactory(String h) {
      this.header = h;
      logger.debug("creating msgID factory for custom headers, key=" + header + " => " +  this.getClass().getName());
    }

    @Override
    public HeaderMsgId getNext(Message m) {
      return new HeaderMsgId(header, m);
    }

    public void setHeader(String newHeader) {
    	logger.info("Changing header-key used for message ID: "
    			+ " old value: '" + this.header
    			+ "' / new value:  '" + newHeader
    			+ "'");
    	this.header = newHeader;
    }
    
    @Override
    public String toString() {
      return super.toString() + " [header-key='" + header + "']";
    }

  }


  public MsgId getNext(Message msg) {
    // Made without a header type, the factory hands on to the GG_ID header factory it prepared.
    if (factory != null) {
      return factory.getNext(msg);
    }
    return new JmsHeaderId(msg, this.headerType);
  }

  /**<p>This method attempts to generate the desired MsgIdFactory dynamically using the data in <code>DsConfiguration</code>.
   */
  public static MsgIdFactory<Message> getFactory(DsConfiguration config) {
    // The header type uses the configured header key as the property name. The custom type passes
    // that same key to Util.newInstance and casts the result unchecked. Every other type builds
    // its factory with no argument.
    PropertyOption.MsgIdType msgIdType = config.getMsgIdType();
    MsgIdFactory<Message> msgIdGenerator;

    if(msgIdType == PropertyOption.MsgIdType.header){

        msgIdGenerator = msgIdType.getFactory(config.getMsgIdHeaderKey());
        if(logger.isDebugEnabled()) {
          logger.debug("msgId using custom headers, '" + msgIdType + "', generated by: " + msgIdGenerator);
        }

    }else if(msgIdType == PropertyOption.MsgIdType.custom){

      msgIdGenerator = (MsgIdFactory<Message>) Util.newInstance(config.getMsgIdHeaderKey());

    }else{
      msgIdGenerator = msgIdType.getFactory();
      if(logger.isDebugEnabled()) {
        logger.debug("msgId using type='" + msgIdType +"', generated by: " + msgIdGenerator);
      }
    }
    return msgIdGenerator;
  }

}
