/*
 * Turns a JMS message ID into a dot-joined string of zero-padded numbers, so IDs of one format
 * compare in order as text. getID reads the ID from the wrapped message on each call, and toString
 * goes through getID.
 */
package oracle.goldengate.messaging.id;

import javax.jms.JMSException;
import javax.jms.Message;

import oracle.goldengate.datasource.MsgId;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMqMsgId implements MsgId {

  private final static Logger logger = LoggerFactory.getLogger(ActiveMqMsgId.class);

  final Message m;

  public ActiveMqMsgId(Message m) {
    this.m = m;
  }

  @Override
  public Object getID() {
    if (logger.isTraceEnabled()) {
      logger.trace("attempt to xform msgID for ActiveMQ");
    }
    String msgId;
    try {
      msgId = m.getJMSMessageID();
      if (logger.isTraceEnabled()) {
        logger.trace("got msgID: " + msgId);
      }
    } catch (JMSException e) {
      logger.error("Unable to get JMSMessage ID from message: " + m, e);
      throw new ConfigException("Unable to get JMS MessageID from message.", e);
    }

    String res = null;
    // Used only in the debug log below.
    String stripped = msgId.replaceAll("[\\p{Alpha} ]", "");

    // Each run of digits becomes one field. The last field is padded to at least 19 digits and the
    // rest to 6, so "ID:a-12-3:4" gives "000012.000003.0000000000000000004". Longer runs keep
    // their width, and a run too big for a long makes parseLong throw. With no digits at all, res
    // stays null.
    String[] elems = msgId.split("[^0-9]");
    final int last = elems.length - 1;
    for (int i = 0; i < elems.length; i++) {
      String elem = elems[i];
      final int fixedWidth = i == last ? 19 : 6;
      int len = elem.length();
      if (len > 0) {
        long number = Long.parseLong(elem);
        int width = Math.max(len, fixedWidth);
        String padded = String.format("%0" + width + "d", number);
        res = (res == null) ? padded : res + "." + padded;
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("transform JMS message id:'" + msgId + "'  => '" + stripped + "' => '" + res + "'");
    }
    return res;
  }

  @Override
  public String toString() {
    return getID().toString();
  }

}
