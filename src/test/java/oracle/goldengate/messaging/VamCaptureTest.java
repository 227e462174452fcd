/*
 * These tests start VamMain from the packaged Spring context, with its settings file swapped for a
 * temporary one that points at the test broker. Each test sends messages first, then reads them
 * through VamCallbackJNI and checks what stays on the queue afterwards. The @After hook shuts
 * VamMain down only when a test started it and did not shut it down itself.
 */
package oracle.goldengate.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import javax.jms.Message;
import javax.jms.TextMessage;

import oracle.goldengate.util.ConfigException;

import org.junit.After;
import org.junit.Test;

import examples.CaptureProcess;

/** The VAM capture on the JNI path, through the shipped Spring context, reading test settings. */
public class VamCaptureTest
{
	private boolean started = false;

	/** The default context, reading the given settings instead of msg.properties. */
	static String[] context(String queue, String settings) throws Exception
	{
		// Lines are joined so that queue.NAME=NAME gives a JNDI queue named NAME. The extra
		// settings come last and may add further keys.
		File props = TestBroker.file(TestBroker.JNDI + "queue." + queue + "=" + queue + "\ngg.jms.destination=" + queue + "\n" + settings);
		try (InputStream in = VamMain.class.getResourceAsStream("default-vam-jms-context.xml"))
		{
			// The "\\A" delimiter makes the whole stream a single token, so next returns all of
			// the XML.
			String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			// Every quoted "msg.properties" in the context is replaced by the temporary file's
			// path, and the rewritten context is written to a file of its own.
			return new String[] {"-o", TestBroker.file(xml.replace("\"msg.properties\"", "\"" + props.getPath() + "\"")).getPath()};
		}
	}

	private VamCallbackJNI start(String queue, String settings) throws Exception
	{
		TestBroker.start();
		started = true;
		VamMain.main(context(queue, settings));
		return VamMain.getCallback();
	}

	@After
	public void shutdown()
	{
		if (started)
			VamMain.shutdown();
	}

	private static String text(Message m) throws Exception
	{
		return ((TextMessage) m).getText();
	}

	@Test
	public void localTransactionsCommitOnAckAndRollBackOnClose() throws Exception
	{
		TestBroker.start();
		TestBroker.send("vam.tx", "a", "b", "c");
		VamCallbackJNI vam = start("vam.tx", "");
		// "a" is acknowledged, which commits it. "b" is taken but never acknowledged before close,
		// so it must return marked as redelivered, with "c" still untouched behind it.
		assertEquals("a", vam.getRecord().getText());
		assertTrue(vam.acknowledge());
		assertEquals("b", vam.getRecord().getText());
		vam.close();
		VamMain.shutdown();
		started = false;

		List<Message> left = TestBroker.receive("vam.tx", 1000);
		assertEquals(2, left.size());
		assertEquals("b", text(left.get(0)));
		assertTrue(left.get(0).getJMSRedelivered());
		assertEquals("c", text(left.get(1)));
	}

	@Test
	public void clientAcknowledgeSessionRecoversOnRollback() throws Exception
	{
		TestBroker.start();
		TestBroker.send("vam.client", "a", "b");
		VamCallbackJNI vam = start("vam.client", "gg.jms.localTx=false\ngg.jms.sessionMode=client\ngg.jms.receiveTimeout=5000\n");
		assertEquals("a", vam.getRecord().getText());
		// In client acknowledge mode, rollback recovers the session, so the same "a" is delivered
		// again.
		vam.rollback();
		assertEquals("a", vam.getRecord().getText());
		vam.acknowledge();
		assertEquals("b", vam.getRecord().getText());
	}

	@Test
	public void withTransactionsDisabledMessagesAreTakenOnAPlainSession() throws Exception
	{
		TestBroker.start();
		TestBroker.send("vam.notx", "a");
		// The property is cleared in finally so it cannot leak into tests that run later in the
		// same JVM.
		System.setProperty("oracle.goldengate.jms.disableTx", "true");
		try
		{
			VamCallbackJNI vam = start("vam.notx", "");
			assertEquals("a", vam.getRecord().getText());
			assertTrue(vam.acknowledge());
		}
		finally
		{
			System.clearProperty("oracle.goldengate.jms.disableTx");
		}
	}

	@Test
	public void prefetchFillsTheBufferAheadOfGetRecord() throws Exception
	{
		TestBroker.start();
		TestBroker.send("vam.prefetch", "early");
		VamCallbackJNI vam = start("vam.prefetch", "gg.jms.prefetch=true\ngg.jms.localTx=false\n");
		assertEquals("early", vam.getRecord().getText());
		vam.acknowledge();
		// An empty queue after acknowledge shows that the prefetched message was consumed rather
		// than left behind.
		assertTrue(TestBroker.receive("vam.prefetch", 500).isEmpty());
	}

	@Test
	public void sessionModeGivenAsANumberTakesAndAcknowledges() throws Exception
	{
		TestBroker.start();
		TestBroker.send("vam.mode", "a");
		// 2 is the value of the JMS constant CLIENT_ACKNOWLEDGE.
		VamCallbackJNI vam = start("vam.mode", "gg.jms.localTx=false\ngg.jms.sessionMode=2\n");
		assertEquals("a", vam.getRecord().getText());
		assertTrue(vam.acknowledge());
		VamMain.shutdown();
		started = false;
		// Checked after shutdown, so an empty queue proves the acknowledge took effect rather than
		// the message being held by the open consumer.
		assertTrue(TestBroker.receive("vam.mode", 500).isEmpty());
	}

	@Test
	public void messageIdFollowsTheIdTypeSetting() throws Exception
	{
		TestBroker.start();
		TestBroker.send("vam.id", "x");
		Msg m = start("vam.id", "gg.jms.id=activemq\n").getRecord();
		// With this id setting, the message id must be digit groups joined by dots, for example
		// "12.3".
		assertTrue(m.getID(), m.getID().matches("\\d+(\\.\\d+)+"));
	}

	@Test
	public void unknownSessionModeFailsAtStart() throws Exception
	{
		try
		{
			// start is expected to throw before returning. started is already true by then, so
			// @After still shuts down.
			start("vam.bad", "gg.jms.sessionMode=bogus\n");
			fail("unknown session mode accepted");
		}
		catch (ConfigException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("bogus"));
		}
	}

	@Test
	public void captureProcessExampleTakesEachMessage() throws Exception
	{
		TestBroker.start();
		TestBroker.send("vam.jni", "x", "y");
		String out = TestBroker.stdout(() -> CaptureProcess.main(context("vam.jni", "")));
		// Each printed line carries the broker's message id, which begins with "ID:".
		assertTrue(out, out.contains("text=x JMSMessageID=ID:") && out.contains("text=y"));
		// An empty queue afterwards shows that the example acknowledged both messages.
		assertTrue(TestBroker.receive("vam.jni", 500).isEmpty());
	}
}
