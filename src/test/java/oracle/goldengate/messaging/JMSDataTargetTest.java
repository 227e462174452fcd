/*
 * This test runs the data target host example against the in-process broker and checks four
 * things: what the host prints, that the target's connection is closed, the number of messages,
 * and their contents.
 */
package oracle.goldengate.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.Test;

import examples.DataTargetHost;

public class JMSDataTargetTest
{
	@Test
	public void eachSavedTransactionArrivesAsOneTextMessage() throws Exception
	{
		TestBroker.start();
		// ActiveMQ's JNDI resolves the name "dynamicQueues/target" to a queue named "target",
		// created on first use. receive reads that same queue below.
		String settings = TestBroker.file(TestBroker.JNDI + "gg.jmshandler.destination=dynamicQueues/target\n").getPath();
		// The client count is taken before the run so the assertion after it can show that
		// shutdown released the target's connection.
		int before = TestBroker.clients();
		String out = TestBroker.stdout(() -> DataTargetHost.main(new String[] {settings, "examples/transactions.txt"}));
		assertTrue(out, out.contains("======= Data Source =========="));
		assertEquals("the host's shutdown closes the target's connection", before, TestBroker.clients());
		List<Message> got = TestBroker.receive("target", 500);
		// One message per committed transaction in the file. A rolled-back transaction is never
		// saved by the host.
		assertEquals(2, got.size());
		String tx = ((TextMessage) got.get(0)).getText();
		// The position digits come from the file's line numbers, which Transactions uses as
		// positions.
		assertTrue(tx, tx.startsWith("Transaction pos=00000000000000000005") && tx.contains("INSERT HR.DEPT"));
		assertTrue(((TextMessage) got.get(1)).getText().contains("DELETE HR.EMP"));
	}
}
