package oracle.goldengate.messaging.id;

import javax.jms.Message;

import oracle.goldengate.datasource.MsgId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**<p>Returns the Jms message notion of message ID.
 * </p>
 */
public class JmsHeaderId implements MsgId {

  /**
   * Builds the message ID from a standard JMS header, chosen by headerType.
   */
  private final static Logger logger = LoggerFactory.getLogger(JmsHeaderId.class);

  final Message m;

  final JmsMsgIdFactory.HeaderType headerType;

  public JmsHeaderId(Message m, JmsMsgIdFactory.HeaderType t) {
    this.m = m;
    this.headerType = t;
  }

  @Override
  public Object getID() {
    if (logger.isDebugEnabled()) {
      logger.debug("attempt to get msg headers for msgID, headerType=" + headerType);
    }
    // A JMSException becomes a GGException inside HeaderType.getID.
    return headerType.getID(m);
  }

  @Override
  public String toString() {
    // An unset header, such as a missing correlation ID, prints as "null".
    return String.valueOf(getID());
  }

}
