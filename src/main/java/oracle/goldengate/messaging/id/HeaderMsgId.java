/*
 * Reads a message ID from a named JMS message property, GG_ID by default, on each call to getID,
 * and turns a JMSException into a logged ConfigException.
 */
package oracle.goldengate.messaging.id;

import javax.jms.JMSException;
import javax.jms.Message;

import oracle.goldengate.datasource.MsgId;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**<p>Returns the arbitrary message header value, declared via its key string.
 */
public class HeaderMsgId implements MsgId {

  private final static Logger logger = LoggerFactory.getLogger(HeaderMsgId.class);

  private static final String errMsg = "Unable to get JMS Message header '%s', from message: %s => message content: %s";

  private final String header;

  private final Message m;

  public HeaderMsgId(Message m) {
    this("GG_ID", m);
  }

  public HeaderMsgId(String header, Message m) {
    this.header = header;
    this.m = m;
  }

  @Override
  public Object getID() {
    try {
      // getObjectProperty returns the property in its stored Java type, or null when the message
      // lacks it, so the ID need not be a String.
      return m.getObjectProperty(header);
    } catch(JMSException e) {
      String err = String.format(errMsg, header, e.getMessage(), m.toString());
      logger.error(err, e);
      throw new ConfigException(err, e);
    }
  }

  @Override
  public String toString() {
    // A message without the property prints as "null".
    return String.valueOf(getID());
  }
  
  
}
