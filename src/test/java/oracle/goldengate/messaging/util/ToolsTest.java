/*
 * Runs the command-line tools against the shared test broker and checks what they print, captured
 * by TestBroker.stdout, except in the last three tests, which call JMSUtil or read the broker
 * directly. One settings file points MsgSend and MsgRecv at the JNDI queue tools, so a receive
 * reads what the sends before it left there. JMSUtil tests override the destination with their own
 * dynamic queues. The body file holds printf markers; the tests expect the first %d to become the
 * message number and the second the count.
 */
package oracle.goldengate.messaging.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

import oracle.goldengate.messaging.App;
import oracle.goldengate.messaging.TestBroker;
import oracle.goldengate.util.GGException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToolsTest
{
	private static File settings;
	/** A body read from a file ends in a line break; its markers are formatted all the same. */
	private static File body;

	@BeforeClass
	public static void broker() throws Exception
	{
		TestBroker.start();
		// queue.tools maps the JNDI name tools to the physical queue tools, which
		// gg.jms.destination then names.
		settings = TestBroker.file(TestBroker.JNDI + "queue.tools=tools\ngg.jms.connectionFactory=ConnectionFactory\ngg.jms.destination=tools\n");
		body = TestBroker.file("hello %d of %d at %s\n");
	}

	@Test
	public void bannerPrints() throws Exception
	{
		assertTrue(TestBroker.stdout(() -> App.main(new String[0])).contains("gg-jms utils"));
	}

	@Test
	public void sendToolFormatsEachMessageAndReceiveToolPrintsThem() throws Exception
	{
		// -p settings file, -n count, -f body file.
		String sent = TestBroker.stdout(() -> MsgSend.main(new String[] {"-p", settings.getPath(), "-n", "3", "-f", body.getPath()}));
		assertTrue(sent, sent.contains("Sent 3 msg"));
		String got = TestBroker.stdout(() -> MsgRecv.main(new String[] {"-p", settings.getPath(), "-n", "3", "-v"}));
		// Numbering starts at 1: message 1 of 3 through message 3 of 3.
		assertTrue(got, got.contains("Text message [1] => [hello 1 of 3 at "));
		assertTrue(got, got.contains("Text message [3] => [hello 3 of 3 at "));
		assertTrue(got, got.contains("JMSMessageID: ID:"));
		assertTrue(got, got.contains("Received 3 msg"));

		// -i 0 after a count above ten: the first ten messages and the last are printed
		String many = TestBroker.stdout(() -> MsgSend.main(new String[] {"-p", settings.getPath(), "-n", "12", "-i", "0"}));
		assertTrue(many, many.contains("Sending message [12]") && !many.contains("Sending message [11]"));
		// Reset by reflection so the -i 0 receive below runs without verbose output.
		Field verbose = MsgRecv.class.getDeclaredField("verbose");	// static: -v above stays on in this JVM
		verbose.setAccessible(true);
		verbose.set(null, false);
		// The three messages sent above were already read, so this receive gets the twelve just
		// sent.
		got = TestBroker.stdout(() -> MsgRecv.main(new String[] {"-p", settings.getPath(), "-n", "12", "-i", "0"}));
		assertTrue(got, got.contains("Received message [12]") && !got.contains("Received message [11]"));
	}

	@Test
	public void sendToolReportsMissingFileAndBadNumber() throws Exception
	{
		// Both errors are printed rather than thrown, else the lambda would fail the test.
		assertTrue(TestBroker.stdout(() -> MsgSend.main(new String[] {"-p", "no-such.properties"})).contains("Can't find file"));
		assertTrue(TestBroker.stdout(() -> MsgSend.main(new String[] {"-n", "abc"})).contains("Unable to parse number"));
	}

	@Test
	public void jmsUtilSendsAndReceivesFromTheCommandLine() throws Exception
	{
		// -s sends and -r receives; -d overrides the file's destination, and the dynamicQueues/
		// prefix lets ActiveMQ's JNDI create the queue by name.
		JMSUtil.main(new String[] {"-s", "-n", "2", "-f", body.getPath(), "-p", settings.getPath(), "-d", "dynamicQueues/util.cli"});
		String got = TestBroker.stdout(() -> JMSUtil.main(new String[] {"-r", "-n", "2", "-v", "-p", settings.getPath(), "-d", "dynamicQueues/util.cli"}));
		assertTrue(got, got.contains("[hello 1 of 2 at ") && got.contains("[hello 2 of 2 at "));
	}

	@Test
	public void jmsUtilClosesItsConnectionWhenTheWaitForMessagesEnds() throws Exception
	{
		// Broker client count before the tool connects.
		int before = TestBroker.clients();
		Thread waiting = new Thread(() -> {
			try
			{
				// Blocks on an empty queue; interrupting the thread ends it with GGException or
				// IOException.
				JMSUtil.newConsumer().setPropertiesFile(settings.getPath()).setDestination("dynamicQueues/util.empty").receive();
			}
			catch (GGException | java.io.IOException ended)
			{
			}
		});
		waiting.start();
		// Gives the thread time to connect, so the count would really rise before the interrupt.
		Thread.sleep(1000);
		waiting.interrupt();
		waiting.join();
		// Waits at most 50 × 100 ms, five seconds, for the connection to close.
		for (int i = 0; i < 50 && TestBroker.clients() > before; i++)
			Thread.sleep(100);
		assertEquals("the receive still blocked holds its connection", before, TestBroker.clients());
	}

	@Test
	public void jmsUtilRefusesAnUnknownOption()
	{
		try
		{
			// Arguments are parsed in the constructor, and the error must name the unknown option.
			new JMSUtil(new String[] {"-x"});
			fail("unknown option accepted");
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(e.getMessage().contains("-x"));
		}
	}

	@Test
	public void jmsUtilCallsSendJsonPropertiesAndReceive() throws Exception
	{
		// Nested JSON is flattened to plain names: order.id becomes property id with the string
		// "42". The second send, with no text, sends again on the same instance.
		JMSUtil.create().setPropertiesFile(settings.getPath()).setDestination("dynamicQueues/util.api")
				.setPropertiesFromJson("{\"region\":\"eu\",\"order\":{\"id\":42}}").send("from code").send();
		List<Message> got = TestBroker.receive("util.api", 500);
		assertEquals("a second send on the same instance sets up its producer again", 2, got.size());
		assertEquals("from code", ((TextMessage) got.get(0)).getText());
		assertEquals("eu", got.get(0).getStringProperty("region"));
		assertEquals("42", got.get(0).getStringProperty("id"));

		// Two messages put on the queue directly; two receive calls must count both.
		TestBroker.send("util.api", "to be received", "and again");
		JMSUtil consumer = JMSUtil.newConsumer().setPropertiesFile(settings.getPath()).setDestination("dynamicQueues/util.api").receive().receive();
		assertEquals(2, consumer.getTotalReceived());
	}
}
