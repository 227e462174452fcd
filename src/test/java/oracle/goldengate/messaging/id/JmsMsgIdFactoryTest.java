/*
 * Checks how an id is taken from a JMS message for each value of gg.jms.id, and how the Msg
 * wrapper answers property lookups. Each case builds a new factory from a DsConfiguration holding
 * gg.jms.id and, for header and custom, gg.jms.idHeader, then asks it for the id of one ActiveMQ
 * text message with fixed headers, properties and body.
 */
package oracle.goldengate.messaging.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import javax.jms.Message;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.MsgId;
import oracle.goldengate.datasource.MsgIdFactory;
import oracle.goldengate.messaging.Msg;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

public class JmsMsgIdFactoryTest
{
	/**
	 * Used only as input to convertMessageID.
	 */
	private static final String MQ_ID = "ID:414d51204c4f43414c514d20202020207af52c4c200032c6";

	private static ActiveMQTextMessage message() throws Exception
	{
		ActiveMQTextMessage m = new ActiveMQTextMessage();
		m.setJMSMessageID("ID:host-12345-1-2:3:1:7");
		m.setJMSCorrelationID("corr-1");
		m.setJMSTimestamp(1700000000000L);
		m.setStringProperty("GG_ID", "gg-9");
		m.setStringProperty("orderNo", "A-1");
		m.setText("body");
		return m;
	}

	private static MsgIdFactory<Message> factory(String type, String key)
	{
		Properties p = new Properties();
		p.setProperty("gg.jms.id", type);
		if (key != null)
			p.setProperty("gg.jms.idHeader", key);
		// For custom the second argument, stored under idHeader, is a class name rather than a
		// header.
		return JmsMsgIdFactory.getFactory(new DsConfiguration(p));
	}

	private static Object id(String type, String key, Message m)
	{
		return factory(type, key).getNext(m).getID();
	}

	@Test
	public void everyIdTypeIsReachedBySetting() throws Exception
	{
		Message m = message();
		assertEquals("ID:host-12345-1-2:3:1:7", id("id", null, m));
		assertEquals("corr-1", id("cid", null, m));
		assertEquals("1700000000000", id("tstamp", null, m));
		assertEquals("A-1", id("header", "orderNo", m));
		assertEquals("gg-9", id("gg", null, m));
		assertEquals("0", id("value", null, m));
		assertEquals("012345.000001.000002.000003.000001.0000000000000000007", id("activemq", null, m));
		assertEquals("ID:host-12345-1-2:3:1:7", id("wmq", null, m));
		assertEquals("012345.000001.000002.000003.000001.0000000000000000007",
				id("custom", JmsMsgIdFactory.ActiveMqMsgIdFactory.class.getName(), m));
		// Two time ids made one after another must differ.
		assertNotEquals(id("time", null, m), id("time", null, m));
		// Naming this factory class as custom is expected to give the same id as gg.
		assertEquals("gg-9", id("custom", JmsMsgIdFactory.class.getName(), m));
	}

	@Test
	public void idsOfOneMessageAgreeAndPrintWithoutTheirValue() throws Exception
	{
		Message bare = new ActiveMQTextMessage();
		// A message without the wanted value yields an id that prints as "null".
		assertEquals("null", factory("cid", null).getNext(bare).toString());
		assertEquals("null", factory("header", "orderNo").getNext(bare).toString());
		MsgId time = factory("time", null).getNext(bare);
		// One MsgId gives the same time value on each call.
		assertEquals(time.getID(), time.getID());
	}

	@Test
	public void webSphereMqIdsBecomeSortable() throws Exception
	{
		// Built without a message; convertMessageID works on the string alone.
		WebSphereMqMsgId w = new WebSphereMqMsgId(null);
		assertEquals("08860036547387339462-AMQ_LOCALQM_____", w.convertMessageID(MQ_ID));
		// A string not in the MQ form comes back unchanged.
		assertEquals("ID:not-mq", w.convertMessageID("ID:not-mq"));
	}

	@Test
	public void msgLooksUpReadTimeThenHeadersThenProperties() throws Exception
	{
		// The id supplier and read timestamp are given directly.
		Msg msg = new Msg(message(), () -> "my-id", 1234L);
		assertEquals("my-id", msg.getID());
		assertEquals("body", msg.getText());
		// The read timestamp, JMS headers such as JMSCorrelationID and plain message properties
		// are all reached through getProperty; an unknown name gives null.
		assertEquals("1234", msg.getProperty("GG_JMS_READ_TIMESTAMP"));
		assertEquals("gg-9", msg.getProperty("GG_ID"));
		assertEquals("corr-1", msg.getProperty("JMSCorrelationID"));
		assertEquals("A-1", msg.getProperty("orderNo"));
		assertNull(msg.getProperty("missing"));
	}
}
