/*
 * Maps a JMS message ID to a sortable key. An ID of the standard MQ shape becomes a 20-digit
 * decimal timestamp, a dash and the decoded name, and any other ID passes through unchanged. getID
 * reads the ID from the wrapped message on each call and hands it to convertMessageID; both turn
 * failures into ConfigException. main runs the conversion on built-in samples or on its arguments.
 */
package oracle.goldengate.messaging.id;

import java.math.BigInteger;
import java.text.DecimalFormat;

import javax.jms.JMSException;
import javax.jms.Message;

import oracle.goldengate.datasource.MsgId;
import oracle.goldengate.util.ConfigException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSphereMqMsgId implements MsgId {

  private final static Logger logger = LoggerFactory.getLogger(WebSphereMqMsgId.class);

  /**
   * Log levels are read once when the class loads, so later level changes do not affect these
   * checks.
   */
  private final static boolean isDebugEnabled = logger.isDebugEnabled();

  private final static boolean isTraceEnabled = logger.isTraceEnabled();

  final Message m;

  /**
   * Twenty digits hold any unsigned 64-bit value, whose maximum 18446744073709551615 has 20
   * digits, so converted timestamps share one width and sort as text.
   */
  final static DecimalFormat df = new DecimalFormat("00000000000000000000");

  public WebSphereMqMsgId(Message m) {
    this.m = m;
    if(isTraceEnabled) {
      logger.trace("new instance of: " + this.getClass().getName());
    }
  }

  /**<p>Converts a standard MQ message ID into a sortable form; other IDs are returned unchanged.</p> */
  protected String convertMessageID(String messageID) throws ConfigException{
    if(isTraceEnabled) {
      logger.trace("Convert potential MQ format MSGID:  '" + messageID + "', length=" + messageID.length());
    }
    String result;
    try {
      // The standard form is "ID:" plus 48 hex characters: 32 for the name part and the last 16
      // for the timestamp.
      if (messageID.startsWith("ID:") && messageID.length() == 51) {
        if(isTraceEnabled) {
          logger.trace("Converting MQ standard MSGID");
        }
        // Convert unsigned hex timestamp to decimal number; convert AE trans name from hex to alpha chars
        String tsString = messageID.substring(35);
        // Bad hex in the name makes decodeHex throw DecoderException. Bad hex in the timestamp
        // makes BigInteger throw NumberFormatException, which the general catch turns into
        // ConfigException.
        String nameString = messageID.substring(3, 35);
        // Read as a non-negative BigInteger, so a set top bit does not make the value negative;
        // "00000000000000ff" becomes 255 and formats as "00000000000000000255".
        BigInteger bi = new BigInteger(tsString, 16);
        // Instead of using commons codec to do this, we could simply stitch together two longs using
        // a byte buffer and byte order according to the ordering of the name string
        byte[] charBytes = Hex.decodeHex(nameString.toCharArray());
        // Slight workaround to change any blanks to underscores in the string since we will use the underscore delimiter
        String newNameString = new String(charBytes).replace(' ', '_');
        // Generate a numeric prefixed ActivityKey with 20 total numeric digits to allow for sequencing
        result = df.format(bi) + "-" + newNameString;
        if(isTraceEnabled) {
          logger.trace("Converted MQ MSGID = " + result);
        }
      } else {
        // IDs of any other shape, including ones starting with ID: at another length, are returned
        // as is.
        result = messageID;
      }
    } catch (DecoderException de) {
      logger.error("Unable to convert JMSMessage ID " + messageID + ": " + de.getLocalizedMessage(), de);
      throw new ConfigException("Unable to convert JMSMessage ID " + messageID + ": " + de.getLocalizedMessage(), de);
    } catch (Exception e) {
      logger.error("Unexpected exception in converting JMSMessage ID " + messageID + ": " + e.getLocalizedMessage(), e);
      throw new ConfigException("Unexpected exception in converting JMSMessage ID " + messageID + ": " + e.getLocalizedMessage(), e);
    }
    if(isDebugEnabled) {
      logger.debug("Converted messageID: '" + result + "', length=" + result.length());
    }
    return result;
  }

  @Override
  public Object getID() {
    if(isTraceEnabled) {
      logger.trace("attempt to transform JMS msgID for WMQ");
    }
    try {
      String messageID = m.getJMSMessageID();
      return convertMessageID(messageID);
    } catch(JMSException e) {
      logger.error("Unable to get JMSMessage ID from message. " + e.getLocalizedMessage() + " => Message: " + m, e);
      throw new ConfigException("Unable to get JMS MessageID from message. " + e.getLocalizedMessage(), e);
    } catch (ConfigException ce) {
      logger.error("Unable to convert JMSMessage ID (WebSphere MQ format):" + ce.getLocalizedMessage() + " => Message: " + m, ce);
      throw new ConfigException("Unable to convert JMSMessageID (WebSphere MQ format): " + ce.getLocalizedMessage(), ce);
    }
  }

  @Override
  public String toString() {
    return getID().toString();
  }

  public static void main(String[] args) {
    String mqID1le = "ID:414d51204c4f43414c514d20202020207af52c4c200032c6";
    String mqID2le = "ID:414d51204c4f43414c514d2020202020c6364559c00047c9";
    String mqID1be = "ID:414d51204c4f43414c514d2020202020c636708978fcd041";
    String mqID2be = "ID:414d51204c4f43414c514d2020202020c63670e888f2120b";

    String[] toConvert = { mqID1le, mqID2le, mqID1be, mqID2be };
    System.out.println("Testing MQ conversion");
    // No message is needed because main calls only convertMessageID, which never touches the
    // wrapped message.
    WebSphereMqMsgId wsmqid = new WebSphereMqMsgId(null);
    if (args.length == 0) {
      for (int i = 0; i < toConvert.length; i++) {
        try {
          System.out.println("Converting: " + toConvert[i]);
          String conv = wsmqid.convertMessageID(toConvert[i]);
          System.out.println("Converted to: " + conv);
        } catch (Exception e) {
          System.err.println("Error in conversion: " + e);
        }
      }
    } else {
      for (int i = 0; i < args.length; i++) {
        try {
          System.out.println("Converting: " + args[i]);
          String conv = wsmqid.convertMessageID(args[i]);
          System.out.println("Converted to: " + conv);
          // For an argument shorter than 35 characters, substring throws; the loop then prints the
          // error and moves on.
          System.out.println("Timestamp Only: " + args[i].substring(35) + "=" + conv.substring(0, 20));
        } catch (Exception e) {
          System.err.println("Error in conversion: " + e);
        }
      }
    }
  }
}
