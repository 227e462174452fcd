package oracle.goldengate.messaging;

/**
 * Sends text to JMS; {@link JMSSender} is the client that does it.
 */
public interface JmsClient
{
	/** Sends the text as one message and commits it. */
	void sendText(String text);
}
