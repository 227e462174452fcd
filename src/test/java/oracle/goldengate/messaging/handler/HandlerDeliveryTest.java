/*
 * Runs the JMS handler factories end to end: most tests build a properties text from the test
 * broker's JNDI settings plus handler settings, write it to a file, run DeliveryHost on a
 * transactions input, then read what reached the broker. A few tests call the factory, a handler
 * or MsgHelper directly instead, to check format selection, per-operation status codes or property
 * writing. A setting without a "gg." prefix is put under the handler named h, so "format=json"
 * becomes "gg.handler.h.format=json". The broker is started once and shared by all tests, which
 * read from destination names that differ from test to test so no test sees another's messages.
 */
package oracle.goldengate.messaging.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.format.DsFormatter;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.messaging.TestBroker;
import oracle.goldengate.util.ConfigException;

import org.junit.BeforeClass;
import org.junit.Test;

import examples.DeliveryHost;
import examples.Transactions;

/**
 * The handlers as the delivery host runs them (examples.DeliveryHost), on examples/transactions.txt: a first
 * transaction of 3 operations (HR.EMP insert and update, HR.DEPT insert), a rolled-back one, and a delete.
 */
public class HandlerDeliveryTest
{
	/**
	 * Handler types given by factory class name: JMS picks its handler from the format, while the
	 * MAP tests expect map messages with one entry per column.
	 */
	private static final String JMS = "oracle.goldengate.messaging.handler.JMSHandlerFactory";
	private static final String MAP = "oracle.goldengate.messaging.handler.JMSMapMsgHandlerFactory";

	@BeforeClass
	public static void broker() throws Exception
	{
		// Started once for the class; every deliver and receive below goes through this broker.
		TestBroker.start();
	}

	private static void deliver(String factory, String... lines) throws Exception
	{
		// The default input: four operations of committed transactions, plus the rolled-back one.
		deliverInput("examples/transactions.txt", factory, lines);
	}

	private static void deliverInput(String input, String factory, String... lines) throws Exception
	{
		// The broker's JNDI settings come first so the handler can look up its connection factory
		// and destinations. Example: "mode=tx" is written as "gg.handler.h.mode=tx", while
		// "gg.nop=true" is copied unchanged.
		StringBuilder sb = new StringBuilder(TestBroker.JNDI).append("gg.handler.h.type=").append(factory).append('\n');
		for (String l : lines)
			sb.append(l.startsWith("gg.") ? l : "gg.handler.h." + l).append('\n');
		// Arguments are the properties file path, then the input path; the tests below expect
		// configuration errors (ConfigException) and abends (IllegalStateException) to come out of
		// this call.
		DeliveryHost.main(new String[] {TestBroker.file(sb.toString()).getPath(), input});
	}

	/** A custom formatter that cannot format the operations of HR.DEPT. */
	public static class NoDeptFormatter extends DsFormatter.JsonFormatter
	{
		@Override
		public String format(DsTransaction tx, DsOperation op, TableMetaData meta)
		{
			// Only the short name is compared, so DEPT in any schema is refused; every other table
			// is formatted as JSON by the parent.
			if ("DEPT".equals(op.getTableName().getShortName()))
				throw new IllegalArgumentException("no DEPT");
			return super.format(tx, op, meta);
		}
	}

	/**
	 * One committed transaction with the DEPT insert first, so the first operation is the one that
	 * fails, both for NoDeptFormatter and for the JNDI lookup in the operation-mode abend test.
	 */
	private static final String DEPT_THEN_EMP = "table HR.DEPT DEPTNO:INTEGER:key\ntable HR.EMP ID:INTEGER:key\n"
			+ "begin\ninsert HR.DEPT DEPTNO=10\ninsert HR.EMP ID=1\ncommit\n";

	private static String text(Message m) throws Exception
	{
		// Fails with ClassCastException if given a map message.
		return ((TextMessage) m).getText();
	}

	@Test
	public void formatPicksTheHandler()
	{
		// Text and xml keep the older JMSHandler; json, delimitedtext, a formatter class name and
		// no format at all get JMSNgFormattedHandler.
		String[][] picks = {{"json", "JMSNgFormattedHandler"}, {"delimitedtext", "JMSNgFormattedHandler"}, {"text", "JMSHandler"},
				{"xml", "JMSHandler"}, {"com.example.MyFormatter", "JMSNgFormattedHandler"}, {null, "JMSNgFormattedHandler"}};
		for (String[] p : picks)
		{
			// A new factory per case, so settings of one case cannot carry into the next.
			JMSHandlerFactory f = new JMSHandlerFactory();
			// For the null case no properties are passed at all.
			if (p[0] != null)
				f.setHandlerProperties(java.util.Collections.singletonMap("format", p[0]));
			assertEquals(p[1], f.instantiateHandler().getClass().getSimpleName());
		}
		for (String refused : Arrays.asList("avro", "binary", "bogus"))
		{
			JMSHandlerFactory f = new JMSHandlerFactory();
			f.setHandlerProperties(java.util.Collections.singletonMap("format", refused));
			try
			{
				f.instantiateHandler();
				fail(refused + " accepted");
			}
			catch (ConfigException e)
			{
				// The error must name the refused value.
				assertTrue(e.getMessage().contains(refused));
			}
		}
	}

	@Test
	public void legacyHandlerSendsEachOperationWithItsProperties() throws Exception
	{
		deliver(JMS, "format=text", "destination=dynamicQueues/h.text");
		List<Message> got = TestBroker.receive("h.text", 500);
		// Three operations of the first transaction plus the delete make 4; the rolled-back
		// transaction sends nothing.
		assertEquals(4, got.size());
		Message first = got.get(0);
		assertTrue(text(first), text(first).startsWith("INSERT HR.EMP") && text(first).contains("NAME: Ann Lee"));
		// The JMS type is schema.table; GG_TABLE holds only the short name and GG_SCHEMA the
		// schema.
		assertEquals("HR.EMP", first.getJMSType());
		assertEquals("INSERT", first.getStringProperty("GG_OPTYPE"));
		assertEquals("EMP", first.getStringProperty("GG_TABLE"));
		assertEquals("HR", first.getStringProperty("GG_SCHEMA"));
		// The operation id arrives zero-padded to 20 digits.
		assertEquals("00000000000000000006", first.getStringProperty("GG_ID"));
		assertEquals("2026-12-18 10:00:00.000000", first.getStringProperty("GG_TX_TIMESTAMP_STR"));
		// Index 2 is the HR.DEPT insert, the third operation of the first transaction; index 3 is
		// the delete from the last transaction.
		assertEquals("HR.DEPT", got.get(2).getJMSType());
		assertTrue(text(got.get(3)).startsWith("DELETE HR.EMP"));
	}

	@Test
	public void legacyHandlerInTransactionModeSendsOneMessageATransaction() throws Exception
	{
		deliver(JMS, "format=text", "mode=tx", "destination=dynamicQueues/h.text.tx");
		List<Message> got = TestBroker.receive("h.text.tx", 500);
		// One message per committed transaction: 2, and the first holds both the EMP and the DEPT
		// insert.
		assertEquals(2, got.size());
		assertTrue(text(got.get(0)).contains("INSERT HR.EMP") && text(got.get(0)).contains("INSERT HR.DEPT"));
	}

	@Test
	public void newerFormatsSendOneMessageATransactionAtCommitLeavingOutExcludedTables() throws Exception
	{
		deliver(JMS, "format=json", "mode=tx", "excludeTables=HR.DEPT", "destination=dynamicQueues/h.json.tx");
		List<Message> got = TestBroker.receive("h.json.tx", 500);
		// Excluding HR.DEPT removes only that operation, so the first transaction still yields one
		// message with the EMP insert and update.
		assertEquals(2, got.size());
		String tx1 = text(got.get(0));
		assertTrue(tx1, tx1.contains("\"op_type\":\"I\"") && tx1.contains("\"op_type\":\"U\"") && !tx1.contains("HR.DEPT"));
		assertEquals("E", got.get(0).getStringProperty("GG_TXIND"));
		// The delete carries the before image with its key.
		assertTrue(text(got.get(1)).contains("\"before\":{\"ID\":\"1\"}"));
	}

	@Test
	public void newerFormatsInOperationModeKeepOnlyIncludedTables() throws Exception
	{
		deliver(JMS, "format=delimitedtext", "includeTables=HR.D*", "destination=dynamicQueues/h.delim");
		List<Message> got = TestBroker.receive("h.delim", 500);
		// The wildcard HR.D* matches only HR.DEPT, so of the four operations only the DEPT insert
		// is sent.
		assertEquals(1, got.size());
		// Fields are op type, table, transaction timestamp, operation id, then column values,
		// separated by semicolons and ending in a line break.
		assertEquals("I;HR.DEPT;2026-12-18 10:00:00.000000;00000000000000000009;10;Sales\n", text(got.get(0)));
	}

	@Test
	public void newerFormatsInTransactionModeSendNothingOfATransactionWithAnOperationNotFormatted() throws Exception
	{
		try
		{
			// The formatter is named by class as the format value, which formatPicksTheHandler
			// expects to select JMSNgFormattedHandler.
			deliverInput(TestBroker.file(DEPT_THEN_EMP).getPath(), JMS, "format=" + NoDeptFormatter.class.getName(), "mode=tx",
					"destination=dynamicQueues/h.unformatted");
			fail("a transaction with an operation not formatted was delivered");
		}
		catch (IllegalStateException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("ABEND"));
		}
		// The EMP insert that did format must not arrive either: the whole transaction is dropped.
		assertTrue(TestBroker.receive("h.unformatted", 300).isEmpty());
	}

	@Test
	public void newerFormatsInOperationModeAbendOnAFailedDeliveryAndKeepNoneOfItsText() throws Exception
	{
		// JNDI knows only EMP, so the HR.DEPT operation's destination cannot be looked up
		Properties p = new Properties();
		p.load(new StringReader(TestBroker.JNDI + "queue.EMP=h.ng.emp\n"));
		Transactions input = new Transactions(TestBroker.file(DEPT_THEN_EMP).getPath());
		JMSNgFormattedHandler h = (JMSNgFormattedHandler) new JMSHandlerFactory().instantiateHandler();
		// ${tableName} resolves to EMP or DEPT, and only EMP has a JNDI queue.
		h.setDestination("${tableName}");
		// init must come first; it receives the JNDI properties and the table metadata parsed from
		// the input.
		h.init(new DsConfiguration(p), input.meta);
		// The predicate keeps every operation of the first transaction.
		DsTransaction tx = input.txns.get(0).build(op -> true);
		List<DsOperation> ops = new ArrayList<DsOperation>();
		// Copied so the operations can be handed over one at a time.
		tx.forEach(ops::add);
		DsEvent e = new DsEvent(tx);
		h.transactionBegin(e, tx);
		// The failed DEPT send gives ABEND for that operation only; the EMP operation that follows
		// still returns OK.
		assertEquals(Status.ABEND, h.operationAdded(e, tx, ops.get(0)));
		assertEquals(Status.OK, h.operationAdded(e, tx, ops.get(1)));
		h.transactionCommit(e, tx);
		h.destroy();
		// Read only after destroy; exactly one message, the EMP insert, so nothing of the failed
		// DEPT operation was sent at commit.
		List<Message> got = TestBroker.receive("h.ng.emp", 500);
		assertEquals(1, got.size());
		assertTrue(text(got.get(0)), text(got.get(0)).startsWith("I;HR.EMP;"));
	}

	@Test
	public void nopModeSendsNothing() throws Exception
	{
		// gg.nop keeps its own prefix, so it is a global setting rather than one of handler h.
		deliver(JMS, "format=json", "destination=dynamicQueues/h.nop", "gg.nop=true");
		deliver(JMS, "format=text", "destination=dynamicQueues/h.nop", "gg.nop=true");
		deliver(MAP, "destination=dynamicQueues/h.nop", "gg.nop=true");
		// All three runs shared h.nop, and it must stay empty.
		assertTrue(TestBroker.receive("h.nop", 500).isEmpty());
	}

	@Test
	public void destinationTypeMustBeQueueOrTopic() throws Exception
	{
		// json selects JMSNgFormattedHandler and text selects JMSHandler, so both handler classes
		// are checked.
		for (String format : Arrays.asList("json", "text"))
		{
			try
			{
				deliver(JMS, "format=" + format, "queueOrTopic=mailbox", "destination=dynamicQueues/h.never");
				fail("mailbox accepted");
			}
			catch (ConfigException e)
			{
				assertTrue(e.getMessage(), e.getMessage().startsWith("Destination type must be a 'queue' or 'topic'."));
			}
		}
	}

	@Test
	public void mapHandlerSendsAColumnAnEntryAndTellsTheListeners() throws Exception
	{
		// calls is static and shared in the JVM, so it is emptied before this run.
		RecordingListener.calls.clear();
		deliver(MAP, "destination=dynamicQueues/h.map", "custom=" + RecordingListener.class.getName(), "presentChar=P:");
		List<Message> got = TestBroker.receive("h.map", 500);
		assertEquals(4, got.size());
		MapMessage insert = (MapMessage) got.get(0);
		// presentChar is put in front of present values: "Ann Lee" becomes "P:Ann Lee".
		assertEquals("P:Ann Lee", insert.getString("NAME"));
		assertEquals("db1", insert.getString("TKN-host"));
		assertEquals("pre", insert.getStringProperty("MARK"));
		assertEquals("INSERT", insert.getStringProperty("GG_OPTYPE"));
		MapMessage update = (MapMessage) got.get(1);
		// In the update NAME is an entry with a null value rather than left out; in the delete
		// below NAME is not an entry at all.
		assertNull(update.getObject("NAME"));
		assertTrue(update.itemExists("NAME"));
		assertEquals("", update.getString("ACTIVE"));
		MapMessage delete = (MapMessage) got.get(3);
		assertEquals("P:1", delete.getString("ID"));
		assertFalse(delete.itemExists("NAME"));
		// The listener is initialised before anything is sent, and its pre and post calls bracket
		// the first HR.EMP message.
		assertEquals(Arrays.asList("init", "pre HR.EMP", "post HR.EMP"), RecordingListener.calls.subList(0, 3));
		// Exactly 11 calls are expected in all.
		assertEquals(11, RecordingListener.calls.size());
	}

	@Test
	public void mapHandlerTypedValuesInTransactionMode() throws Exception
	{
		deliver(MAP, "destination=dynamicQueues/h.map.tx", "mode=tx", "stringValues=false", "nullChar=<null>");
		List<Message> got = TestBroker.receive("h.map.tx", 500);
		// Even in tx mode the map handler sends one message per operation: 4.
		assertEquals(4, got.size());
		MapMessage insert = (MapMessage) got.get(0);
		// With stringValues=false values keep their column types: Integer, Double, Boolean.
		assertEquals(Integer.valueOf(1), insert.getObject("ID"));
		assertEquals(Double.valueOf(1000.5), insert.getObject("SALARY"));
		assertEquals(Boolean.TRUE, insert.getObject("ACTIVE"));
		// nullChar stands in for the null NAME of the update.
		assertEquals("<null>", ((MapMessage) got.get(1)).getString("NAME"));
	}

	@Test
	public void mapHandlerAbendsOnAValueItCannotParse() throws Exception
	{
		// ID is declared INTEGER but given abc, which cannot be parsed once values are typed.
		String input = "table T.X ID:INTEGER:key\nbegin\ninsert T.X ID=abc\ncommit\n";
		try
		{
			deliverInput(TestBroker.file(input).getPath(), MAP, "destination=dynamicQueues/h.map.bad", "stringValues=false");
			fail("bad number delivered");
		}
		catch (IllegalStateException e)
		{
			assertTrue(e.getMessage().startsWith("ABEND"));
		}
		// Nothing is delivered before the abend.
		assertTrue(TestBroker.receive("h.map.bad", 300).isEmpty());
	}

	@Test
	public void updatePropWritesOnlyValuesThatWereSet()
	{
		MessagingHandler.MsgHelper h = new MessagingHandler.MsgHelper(new JMSHandler());
		Properties p = new Properties();
		p.setProperty("gg.jmshandler.destination", "fromFile");
		// The destination was never set, so null is passed and the file's value stays.
		h.updateProp("gg.jmshandler.destination", h.isSetDestination() ? h.getDestination() : null, p);
		assertEquals("fromFile", p.getProperty("gg.jmshandler.destination"));
		h.setDestination("fromSetter");
		// After setDestination the set value overwrites the file's.
		h.updateProp("gg.jmshandler.destination", h.isSetDestination() ? h.getDestination() : null, p);
		assertEquals("fromSetter", p.getProperty("gg.jmshandler.destination"));
	}

	@Test
	public void senderResolvesDestinationMasksPerOperation() throws Exception
	{
		// Without JNDI the connection factory class and URL are given directly, and the physical
		// name is resolved per operation from schema, table and op type.
		deliver(JMS, "format=json", "gg.jmshandler.usejndi=false", "gg.jmshandler.connection.factoryclass=org.apache.activemq.ActiveMQConnectionFactory",
				"gg.jmshandler.connection.url=" + TestBroker.URL, "gg.jmshandler.physicalDestination=GG.${schemaName}.${tableName}.${opType}");
		assertEquals(1, TestBroker.receive("GG.HR.EMP.INSERT", 500).size());
		assertEquals(1, TestBroker.receive("GG.HR.EMP.UPDATE", 300).size());
		assertEquals(1, TestBroker.receive("GG.HR.DEPT.INSERT", 300).size());
		deliver(JMS, "format=json", "gg.jmshandler.destination=dynamicQueues/J.${tableName}");
		// Insert, update and delete of HR.EMP all resolve to J.EMP: 3 messages.
		assertEquals(3, TestBroker.receive("J.EMP", 500).size());
		// A three-part table name, so ${catalogName} resolves to PDB1.
		deliverInput(TestBroker.file("table PDB1.HR.EMP ID:INTEGER:key\nbegin\ninsert PDB1.HR.EMP ID=1\ncommit\n").getPath(), JMS,
				"format=json", "gg.jmshandler.destination=dynamicQueues/C.${catalogName}");
		assertEquals(1, TestBroker.receive("C.PDB1", 500).size());
	}

	@Test
	public void senderRefusesAMaskWithSpacesAndAMissingDestination() throws Exception
	{
		for (String format : Arrays.asList("text", "json"))
			for (String dest : Arrays.asList("gg.jmshandler.destination=J ${tableName}", "gg.jmshandler.queueortopic=queue"))
			{
				try
				{
					deliver(JMS, "format=" + format, dest);
					fail(format + ": " + dest + " accepted");
				}
				catch (ConfigException e)
				{
					// Both handler classes are expected to report the same message text.
					assertTrue(e.getMessage(), e.getMessage().contains("Could not initialize JMS delivery: destination"));
				}
			}
	}

	@Test
	public void senderAppliesDeliveryModePriorityAndTimeToLive() throws Exception
	{
		// 600000 ms is a ten-minute time to live.
		deliver(JMS, "format=json", "destination=dynamicQueues/h.qos", "persistent=false", "priority=7", "timeToLive=600000");
		Message m = TestBroker.receive("h.qos", 500).get(0);
		assertEquals(DeliveryMode.NON_PERSISTENT, m.getJMSDeliveryMode());
		assertEquals(7, m.getJMSPriority());
		// Expiration is an absolute time, so with ten minutes to live it lies ahead of the clock
		// when read.
		assertTrue(m.getJMSExpiration() > System.currentTimeMillis());
	}

	@Test
	public void senderPublishesToATopicThroughTheAqFactory() throws Exception
	{
		Connection c = TestBroker.connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A JMS topic keeps no message for a subscriber that is not yet listening, so the
			// consumer is created before the delivery.
			MessageConsumer subscriber = s.createConsumer(s.createTopic("h.topic"));
			deliver(JMS, "format=json", "gg.jmshandler.usejndi=false", "gg.jmshandler.connection.factoryclass=oracle.goldengate.messaging.aq.AQConnectionFactory",
					"gg.jmshandler.connection.url=" + TestBroker.URL, "queueOrTopic=topic", "physicalDestination=h.topic");
			// Four messages: the four operations of the committed transactions.
			for (int i = 0; i < 4; i++)
				assertTrue(subscriber.receive(1000) instanceof TextMessage);
		}
		finally
		{
			// Closed in finally so a failed assertion does not leave the subscriber connected.
			c.close();
		}
	}

	@Test
	public void withoutLocalTransactionsARolledBackTransactionStillArrives() throws Exception
	{
		deliver(JMS, "format=json", "destination=dynamicQueues/h.notx", "localTX=false");
		// Five instead of four: without local transactions the one operation of the rolled-back
		// transaction is sent too.
		assertEquals(5, TestBroker.receive("h.notx", 500).size());
	}
}
