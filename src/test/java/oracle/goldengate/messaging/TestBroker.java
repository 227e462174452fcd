/*
 * These helpers let tests work against one in-process ActiveMQ broker named "test", kept for the
 * life of the JVM. Each helper that connects calls start first, so the helpers can be used in any
 * order. send and receive open their own connection and close it in finally, so they leave no
 * clients behind for the count that clients returns. file writes settings to temporary files, and
 * stdout captures printed output.
 */
package oracle.goldengate.messaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/** An in-process broker for the tests, with helpers to send, receive, write settings files and capture output. */
public final class TestBroker
{
	/**
	 * With create=false the vm transport does not create a broker of its own, so nothing connects
	 * until start has run.
	 */
	public static final String URL = "vm://test?create=false";
	/**
	 * Both lines go at the top of settings files so that the code under test finds this broker
	 * through ActiveMQ's JNDI context.
	 */
	public static final String JNDI = "java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory\n"
			+ "java.naming.provider.url=" + URL + "\n";
	private static BrokerService broker;

	private TestBroker() {}

	public static synchronized void start() throws Exception
	{
		// The null check inside a synchronized method makes repeated calls start only one broker.
		if (broker == null)
		{
			broker = new BrokerService();
			broker.setBrokerName("test");
			// The broker is not persistent, so queues hold messages only while this JVM runs.
			broker.setPersistent(false);
			broker.setUseJmx(false);
			broker.start();
		}
	}

	/** How many client connections the broker holds now. */
	public static int clients() throws Exception
	{
		return broker.getBroker().getClients().length;
	}

	public static Connection connect() throws Exception
	{
		start();
		Connection c = new ActiveMQConnectionFactory(URL).createConnection();
		// The connection is started because consumers receive nothing on a connection that has not
		// been started.
		c.start();
		return c;
	}

	public static void send(String queue, String... texts) throws Exception
	{
		Connection c = connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer p = s.createProducer(s.createQueue(queue));
			for (String t : texts)
				p.send(s.createTextMessage(t));
		}
		finally
		{
			c.close();
		}
	}

	/** Every message waiting on the queue (the wait ends once none comes within waitMs). */
	public static List<Message> receive(String queue, long waitMs) throws Exception
	{
		List<Message> got = new ArrayList<Message>();
		Connection c = connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer(s.createQueue(queue));
			// Receiving stops at the first wait that returns nothing, so the call always takes at
			// least waitMs.
			for (Message m = consumer.receive(waitMs); m != null; m = consumer.receive(waitMs))
				got.add(m);
		}
		finally
		{
			c.close();
		}
		return got;
	}

	public static File file(String content) throws Exception
	{
		File f = File.createTempFile("gg-jms-test", ".properties");
		// The file is deleted when the JVM exits, not when the test ends.
		f.deleteOnExit();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/** Runs the task and returns what it printed to System.out. */
	public static String stdout(ThrowingRunnable task) throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			task.run();
		}
		finally
		{
			// Restored in finally so a failing task does not leave System.out redirected for later
			// tests.
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Unlike Runnable, this allows lambdas such as calls to main that throw checked exceptions.
	 */
	public interface ThrowingRunnable
	{
		void run() throws Exception;
	}
}
