package oracle.goldengate.messaging.handler;

import javax.jms.Message;

/**
 * A JMS message on its way out, as life-cycle listeners see it before and after delivery.
 */
public class GGMessage<T extends Message>
{
	private final T message;

	public GGMessage(T message)
	{
		this.message = message;
	}

	/** The JMS message itself; a listener may read it, or set properties on it before delivery. */
	public T getMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		return "GGMessage [" + message + "]";
	}
}
