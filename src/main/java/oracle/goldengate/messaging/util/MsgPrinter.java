package oracle.goldengate.messaging.util;

import java.io.PrintWriter;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for use printing messages received.
 * 
 */
public class MsgPrinter
{
	private static final Logger logger =
			 LoggerFactory.getLogger(MsgPrinter.class);

	protected static final String EOL           =
			        System.getProperty("line.separator");
	
	private final PrintWriter out;

	
	
	/**
	 * Creates a new {@code MsgPrinter} that prints to {@code System.out}
	 * by default.
	 */
	public MsgPrinter()
	{
		// Built without autoflush, so println output stays in the buffer until flushed. Only
		// printMessage calls flush.
		this(new PrintWriter(System.out));
	}
	
	/**
	 * Creates a new {@code MsgPrinter} that prints to the specified
	 * {@code PrintWriter}.
	 * 
	 * @param out the writer to print messages to
	 */
	public MsgPrinter(PrintWriter out)
	{
		this.out = out;
	}

	
	
	/**
	 * Prints the contents of a JMS message header.
	 * 
	 * @param msg the JMS message to print the header of
	 * 
	 * @return this, for method call chaining
	 * 
	 * @throws JMSException if a JMS Exception occurs
	 */
	public MsgPrinter printHeader(Message msg)
			throws JMSException
	{
		StringBuilder buffer = new StringBuilder(200);
		
		// No EOL follows the opening brace, so JMSMessageID shares its line. Every field line ends
		// with EOL, and the closing brace goes on the last one.
		buffer.append("  Header: { ");

		buffer.append("    JMSMessageID: ")
			  .append(msg.getJMSMessageID()).append(EOL);
		buffer.append("    JMSTimestamp: ")
			  .append(msg.getJMSTimestamp()).append(EOL);
		// Unset header values, such as a missing correlation ID or reply-to, are appended as the
		// text "null".
		buffer.append("    JMSCorrelationID: ")
			  .append(msg.getJMSCorrelationID()).append(EOL);
		buffer.append("    JMSDeliveryMode: ")
			  .append(msg.getJMSDeliveryMode()).append(EOL);
		buffer.append("    JMSExpiration: ")
			  .append(msg.getJMSExpiration()).append(EOL);
		buffer.append("    JMSPriority: ")
			  .append(msg.getJMSPriority()).append(EOL);
		buffer.append("    JMSRedelivered: ")
			  .append(msg.getJMSRedelivered()).append(EOL);
		buffer.append("    JMSReplyTo: ")
			  .append(msg.getJMSReplyTo()).append(EOL);
		buffer.append("    JMSType: ")
			  .append(msg.getJMSType()).append(EOL);

		buffer.append("  }");
		out.println(buffer);
		
		return this;
	}



	/**
	 * Prints the properties of a given JMS message to the configured
	 * {@code PrintWriter}.
	 * 
	 * @param msg the JMS message to print the properties of
	 * 
	 * @return this, for method call chaining
	 * 
	 * @throws JMSException if a JMS Exception occurs
	 */
	public MsgPrinter printProperties(Message msg)
			throws JMSException
	{
		StringBuilder buffer = new StringBuilder(200);
		
		buffer.append("  Properties : { ");

		// Names come back as an untyped Enumeration, and toString turns each one into the key for
		// getObjectProperty. Each property ends its own line, as the header's fields do; a message
		// with no properties prints just the two braces.
		Enumeration pe = msg.getPropertyNames();
		while (pe.hasMoreElements())
		{
			String key = pe.nextElement().toString();
			Object val = msg.getObjectProperty(key);
			
			buffer.append("    ").append(key).append(": ").append(val).append(EOL);
		}
		
		buffer.append("  }");
		out.println(buffer);
		
		return this;
	}



	/**
	 * @param msg the message to print
	 * @param i the number of this message received
	 * @param verbose true if the message should be printed with properties, false otherwise
	 * 
	 * @return this, for method call chaining
	 * 
	 * @throws JMSException if a JMS exception occurs
	 */
	public MsgPrinter printMapMessage(MapMessage msg, int i, boolean verbose)
			throws JMSException
	{
		out.println("Map message ["
			+ i + "] => "
			+ "JMSType=" + msg.getJMSType() + ") "
			+ msg.toString() + ", "
			+ "JMSMessageID=" + msg.getJMSMessageID());
		out.println("  Message content: { ");

		Enumeration me = msg.getMapNames();
		while (me.hasMoreElements())
		{
			String key = me.nextElement().toString();
			// getString converts each value to text under the JMS conversion rules. A byte-array
			// entry cannot be converted and throws MessageFormatException, which ends the listing.
			String val = msg.getString(key);
			
			out.println("    "
				+ key + ": " + val);
		}
		
		out.println("  }");
		return this;
	}



	/**
	 * @param msg the message to print
	 * @param i the number of this message received
	 * @param verbose true if the message should be printed with properties, false otherwise
	 * 
	 * @return this, for method call chaining
	 * 
	 * @throws JMSException if a JMS exception occurs
	 */
	public MsgPrinter printTextMessage(TextMessage msg, int i, boolean verbose)
			throws JMSException
	{
		// With i=3 this prints "Text message [3]" when not verbose and "Text message [3] =>
		// [body]" when verbose. A null body prints as "null".
		out.println("Text message ["
			+ i
			+ (!verbose ? "" : "] => [" + msg.getText())
			+ "]");

		return this;
	}



	/**
	 * Prints a given JMS messages content, and optionally message
	 * properties, to the configured {@code PrintWriter}.
	 * 
	 * @param msg the message to print
	 * @param i the sequence number of this message received
	 * @param verbose true if the message should be printed with properties, false otherwise
	 * 
	 * @return this, for method call chaining
	 * 
	 * @throws JMSException if a JMS Exception occurs
	 */
	public MsgPrinter printMessage(Message msg, int i, boolean verbose)
			throws JMSException
	{
		// Non-verbose output is only the sequence number, whatever the message type. Body,
		// properties and header are printed only when verbose, and in that order.
		if (!verbose)
		{
			out.println("Received message ["
							+ i + "]");
		}
		else
		{
			// print message content
			if (msg instanceof javax.jms.TextMessage)
			{
				printTextMessage((TextMessage)msg, i, verbose);
			}
			else if (msg instanceof javax.jms.MapMessage)
			{
				printMapMessage((MapMessage)msg, i, verbose);
			}
			else
			{
				// Any type other than text or map falls back to the message's own toString.
				out.println("Message ("
					+ msg.getClass().getName() + ") ["
					+ i + "] => "
					+ msg);
			}
			
			// print message properties
			printProperties(msg);

			// print header of message
			printHeader(msg);
		}

		// Needed because the default writer does not autoflush. Without it the last lines can stay
		// buffered when the program exits.
		out.flush();
		return this;
	}


	
}
