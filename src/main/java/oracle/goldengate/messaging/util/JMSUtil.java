package oracle.goldengate.messaging.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.json.Json;
import javax.json.stream.JsonParser;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.goldengate.util.GGException;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to send and receive JMS messages.
 * <p>
 * <b>Command Line</b>
 * </p>
 * <pre>{@code
 * $ java JMSUtil [-s] [-r] [-n num] [-m 'message body'] [-p {msg.properties}]
 * -s - send messages.
 * -r - receive messages.
 * -n num - send the message 'num' times (default=1).
 * -f file - use the file contents as the message body.
 * -m 'message body' - give the message to send as a command line argument.
 * -p properties_file - properties file (default='msg.properties')}</pre>
 * 
 * <p>
 * <b>Message Format</b> <br>
 * Define the message body as a property, in a file, or command line option.
 * The string defines the following formats:
 * </p>
 * <pre>{@code
 * message		value
 * ---			---
 * %d           message number
 * %d           total number of messages
 * %s           Date}</pre>
 * <br>
 * <p>
 * <b>Properties File</b> <br>
 * Example configuration: <br>
 * <pre>{@code
 * $ cat msg.properties
 * java.naming.factory.initial=weblogic.jndi.WLInitialContextFactory
 * bea.jms.subdeployment=msgSub
 * java.naming.factory.url.pkgs=weblogic.jms.jndi
 * weblogic.jndi.connectFailureMaxDelay=10
 * java.naming.provider.url=tcp://test.example.com:7002
 * java.naming.security.authentication=SIMPLE
 * java.naming.security.credentials=password
 * java.naming.security.principal=weblogic
 * # Use properties gg.jms.connectionFactory and
 * # gg.jms.destination to define the 
 * # factory and destination (respectively).
 * gg.jms.connectionFactory=weblogic.jms.ConnectionFactory
 * gg.jms.destination=dynamicQueues/sampleQueue}</pre>
 * </p>
 * 
 * @see InitialContext
 */
public class JMSUtil implements Callable<Object>
{
	private static final Logger logger = LoggerFactory
		.getLogger(JMSUtil.class);
	/**
	 * Read once at class load; the isDebug-guarded logging ignores later changes to the log level.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	// default messages:
	private static final String UNABLE_TO_CREATE_PRODUCER_1S =
		"Unable to create message producer for destination='%s'";
	private static final String UNABLE_TO_CREATE_CF_1S_2S =
		"Unable to create connection (ConnectionFactory=\"%s\"): %s";

	// //////////////////////////////////////////////////////////
	// Static properties
	// //////////////////////////////////////////////////////////
	/** Property to allocate a message consumer */
	public static final Property Consumer = Property.CONSUMER;
	/** Property to allocate a Message producer */
	public static final Property Producer = Property.PRODUCER;
	/** Name of the default property file */
	public static final String PROPERTIES_DEFAULT =
		"msg.properties";
	// //////////////////////////////////////////////////////////
	// Class properties
	// //////////////////////////////////////////////////////////
	private boolean verbose = false;
	private int msgToProcess = 1;
	private Stats stats = new Stats();
	private String msgStr = null;
	private String msgFileName = null;
	private String charset = null;

	// jms properties
	private Message msg = null;
	private MessageProducer sender = null;
	private MessageConsumer recvr = null;
	private Destination dest = null;
	private String destName = null; // gg.jms.destination
	private String destNameDefault = "dynamicQueues/testQueue"; // gg.jms.destination
	private String connectionFactoryName = null; // gg.jms.connectionFactory
	private String connectionFactoryNameDefault = "ConnectionFactory";
	private Session session;
	private Context jndiContext;
	private Connection connection = null;
	private ConnectionFactory connectionFactory;
	private PropertiesFile props;
	private Map<String, Object> jmsProperties = new TreeMap<String, Object>();
	private final HashMap<String, String> ctxProps =
		new HashMap<String, String>();
	private boolean initComplete = false;

	// Executor Service
	private ExecutorService pool;
	private int poolSize = 2;
	// printing properties
	// interval to print messages; value=10^(n-2) (n=# digits of message count), at least 10
	private long printInterval = 10; 
	// elapsed duration when the app was launched (includes jvm startup)
	private long appStartTime_ns = System.nanoTime();
	// elapsed duration when 1st message was received (after jvm startup)
	private long firstMsgStartTime_ns = 0;
	/**
	 * Matches the %d %d %s pattern, so it is formatted, e.g. "Test message #3 of #5000, sent: "
	 * followed by Date.toString().
	 */
	private static final String DEFAULT_MSG = "Test message #%d of #%d, sent: %s";
	public static final String EOL = System.getProperty("line.separator");
	// message format processing
	private boolean fmtMsg = false;
	private MsgPrinter printer = new MsgPrinter();
	// JMS message direction: Producer() or Consumer()
	private Property direction;

	// //////////////////////////////////////////////////////////
	// Util
	// //////////////////////////////////////////////////////////
	private static final String USAGE_MSG = new StringBuilder(" Usage: java ")
		.append(JMSUtil.class.getName())
		.append(" [-f file] [-n num] [-m 'message body'] [-p {msg.properties}]")
		.append(EOL)
		.append("   Send/receive JMS messages, using properties to set JMS/JNDI configuration.")
		.append(EOL)
		.append("   Define the message body as a property, in a file, or command line option.")
		.append(EOL).append("   Options: ")
		.append(EOL).append("     -s                -  send messages.")
		.append(EOL).append("     -r                -  receive messages.")
		.append(EOL).append("     -n num            -  send the message 'num' times (default=1).")
		.append(EOL).append("     -f file           -  use the file contents as the message body.")
		.append(EOL).append("     -m 'message body' -  give the message to send as a command line argument.")
		.append(EOL).append("     -p properties_file  -  properties file (default='").append(PROPERTIES_DEFAULT).append("')")
		.append(EOL).append("     -v                -  verbose; print out message before it is sent").append(EOL)
		.append("     -h                -  print a help message and exit.")
		.toString();

	// //////////////////////////////////////////////////////////
	// Constructor(s)
	// //////////////////////////////////////////////////////////

	/**
	 * Default Constructor. Used to chain method calls and other convenience.
	 */
	public JMSUtil()
	{
		// No arguments are parsed, so all options keep their defaults and direction stays null
		// until set.
		this(new String[0]);
	}

	/**
	 * Chainable constructor for JMS message context (direction).
	 * @param opt Message Context (direction) property
	 *            (see {@link #Producer} and {@link #Consumer})
	 * @see #send()
	 * @see #receive()
	 * @see #create(Property)
	 * @see #newProducer()
	 * @see #newConsumer()
	 */
	public JMSUtil(Property opt)
	{
		this(new String[0]);
		this.direction = opt;
	}

	/**
	 * Initialize JMS utility (properties, and other configurations).
	 * 
	 * @param args See
	 * 
	 *            <pre>
	 * ${@link #USAGE_MSG}
	 * </pre>
	 * 
	 * @see #create() for chainable alternatives
	 */
	public JMSUtil(String args[])
	{

		try
		{
			int arg = 0;
			while(arg < args.length)
			{
				String opt = args[arg];
				// Only the second character selects the option, so "-send" acts as -s. Arguments
				// shorter than two characters or not starting with '-' become '*' and fall to the
				// default error.
				char opt_c =
					opt.length() < 2 || opt.charAt(0) != '-' ? '*' : opt
						.charAt(1);
				switch(opt_c)
				{
				// An option that needs a value but comes last makes args[++arg] throw
				// ArrayIndexOutOfBoundsException. Like a non-numeric -n value, this is a
				// RuntimeException that is logged and rethrown below.
				case 'd':
					destName = args[++arg];
					break;
				case 'f':
					msgFileName = args[++arg];
					logger.info("Reading message body from file: {}",
						msgFileName);
					// Order matters. With "-m text -f file" the text is kept and the file ignored;
					// with "-f file -m text" the text replaces the file contents, with a warning.
					if(msgStr == null)
					{
						msgStr =
							readFileAsString(msgFileName);
					} else
					{
						logger
							.warn(
								"message already set; ignoring option to use file: {}",
								msgFileName);
					}
					break;
				case 'h':
					// print the usage
					logger.info(USAGE_MSG);
					// -h aborts construction; the exception is caught below and rethrown, so no
					// instance is returned.
					throw new RuntimeException("Usage message printed; exiting...");
				case 's':
					// producer
					this.direction = Property.PRODUCER;
					break;
				case 'r':
					// consumer
					this.direction = Property.CONSUMER;
					break;
				case 'm':
					// set message
					if(msgStr != null)
					{
						logger.warn("overriding existing message.");
					}
					msgStr = args[++arg];
					break;
				case 'p':
					// set properties file
					String fname = args[++arg];
					logger.info("Using properties file: {} (default: {})",
						fname, PROPERTIES_DEFAULT);
					// build + set properties (will read them now)
					props = new PropertiesFile(fname);
					break;
				// For -n 5000 the count has 4 digits, so the interval is 10^2 = 100. Any count of
				// 3 digits or fewer gets 10, and 1,000,000 gets 10^5.
				case 'n':
					// number of messages to process; set message print interval		
					msgToProcess = Integer.valueOf(args[++arg]);
					// print interval is 10^(n-2) for n digits in the message count (min=10)
					printInterval = (long) Math.pow(10, Math.max(1,
						new BigDecimal(msgToProcess).precision() - 2));
					break;
				case 'v':
					// verbose
					verbose = true;
					break;
				default:
					logger.error("Unexpected argument: '{}'", opt);
					throw new IllegalArgumentException(
						"Unexpected argument: '" + opt + "'");
				}
				++arg;
			}
		} catch(RuntimeException ex)
		{
			logger.warn(ex.getMessage());
			close();
			// rethrow:
			throw ex;
		} catch(IOException ex)
		{
			logger.warn(ex.getMessage());
			close();
			throw new GGException(
				"Unable to initialize JMS utility: " + ex.getMessage(),
				ex);
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// JMS
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Initialize JMS from either default file or property value: <br>
	 * java.naming.factory.initial=weblogic.jndi.WLInitialContextFactory <br>
	 * bea.jms.subdeployment=msgSub <br>
	 * java.naming.factory.url.pkgs=weblogic.jms.jndi <br>
	 * weblogic.jndi.connectFailureMaxDelay=10 <br>
	 * java.naming.provider.url=tcp://localhost:7002 <br>
	 * java.naming.security.authentication=SIMPLE <br>
	 * java.naming.security.credentials=password <br>
	 * java.naming.security.principal=weblogic <br>
	 */
	public JMSUtil init()
	{
		// Once init has succeeded, later calls return at once until close() ends the run and clears
		// initComplete; the next run then sets up its connection again. A failed init leaves
		// initComplete false, so it runs again on the next call.
		if(initComplete)
		{
			return this;
		}
		try
		{
			if(props == null)
			{
				logger.info("Looking for default properties file: {}",
					PROPERTIES_DEFAULT);
				props = new PropertiesFile(PROPERTIES_DEFAULT, false);
			}

			// add ctx properties:
			for(Map.Entry<String, String> newEntry : getCtxProperties()
				.entrySet())
			{
				// Values from setCtxProperty, setNamingFactoryInitial and setNamingProviderUrl
				// replace same-named entries from the properties file. They only take effect if
				// set before init.
				String key = newEntry.getKey();
				String value = newEntry.getValue();
				String infoMsg =
					" => setting property: " + key + "=" + value;
				if(props.contains(key))
				{
					infoMsg += " (was: " //
						+ props.getProperty(key, "(unset)") + ")";
				}
				props.setProperty(key, value);
				if(isDebug)
				{
					logger.debug("{} => verify: {}={}", //
						infoMsg, key, props.getProperty(key));
				}
			}

			// msg overrides file: 
			msgStr =
				select(msgStr, props.getProperty("gg.jms.msg"),
					readFileAsString(props.getProperty("gg.jms.msg.file")),
					DEFAULT_MSG);
			// By here msgStr is the first non-null of: the message from -m, -f, setMessage or
			// setFile; the gg.jms.msg property; the gg.jms.msg.file contents; DEFAULT_MSG. The
			// gg.jms.msg.file file is read even when an earlier value wins, and an IOException
			// from it fails init. The message is formatted only if %d, %d and %s occur in that
			// order; they are filled with the message number, the total and the current Date.
			// Anything else is sent verbatim. With DOTALL ((?s)), '.' also matches a line break, so
			// a body read from a file is formatted the same way.
			fmtMsg = msgStr.matches("(?s).*%d.*%d.*%s.*");
			if(isDebug)
			{
				logger.debug("Message {}: [{}]",
					fmtMsg ? "(formatted)" : "(constant)", msgStr);
			}
			// connection factory
			connectionFactoryName =
				select(connectionFactoryName, props.getProperty(
					"gg.jms.connectionFactory", connectionFactoryName), connectionFactoryNameDefault);

			// As for the factory name: a value from -d or setDestination wins over
			// gg.jms.destination, which wins over destNameDefault.
			destName =
				select(destName,	props.getProperty("gg.jms.destination", destName),
					destNameDefault);

			// jndi => context
			jndiContext = getInitialContext();

			// send() and receive() fill in a null direction. A bare init() with no direction fails
			// here, after the JNDI context is built and before any connection is made.
			if(direction == null)
			{
				throw new UnsupportedOperationException(
					"Specify 'producer' or 'consumer' before configuring JMS.");
			}

			// create jms connection factory
			createConnection();

			// create session
			createSession();

			// destination
			lookupDestination();

			// The consumer and producer need both the session and the destination, so they are
			// created last; only the one matching direction is created.
			if(direction.isConsumer())
			{
				// receiver
				createConsumer();
			}
			if(direction.isProducer())
			{
				// producer
				createProducer();
			}

			initComplete = true;
			return this;
		} catch(RuntimeException ex)
		{
			logger.error(ex.getMessage(), ex);
			close();
			// rethrow:
			throw ex;
		} catch(Exception ex)
		{
			logger.error(ex.getMessage(), ex);
			close();
			throw new GGException(
				"Unable to initialize JMS utility: " + ex.getMessage(),
				ex);
		} finally
		{
			logger.debug("Initialization complete: {}", initComplete);
		}
	}

	/**
	 * Lookup destination from context:
	 * <pre> {@code
	 * Destination dest = (Destination)jndiContext
	 *    .lookup(this.destName);}</pre>
	 */
	public JMSUtil lookupDestination()
	{
		// The first successful lookup is cached; setDestination afterwards does not change it.
		if(dest != null)
		{
			return this;
		}
		try
		{
			dest = (Destination)jndiContext
				.lookup(destName);
		} catch(NamingException ex)
		{
			throw new RuntimeException(
				"Unable to lookup JMS destination \"" + destName + "\": "
					+ ex.getMessage(), ex);
		} finally
		{
			logger.debug("JMS destination lookup: \"{}\" => {}", destName,
				dest);
		}
		return this;
	}

	/** Return first non-null value from group */
	private String select(String... opts)
	{
		for(String s: opts)
		{
			if(s != null)
			{
				return s;
			}
		}
		// init always passes a non-null default last, so it never gets null from here.
		return null;
	}

	/**
	 * Create connection:
	 * <pre> {@code
	 * // ...
	 * ConnectionFactory connFactory = (ConnectionFactory)jndiContext
	 *    .lookup(this.connectionFactoryName);
	 * Connection connection = connFactory.createConnection();}</pre>
	 */
	public JMSUtil createConnection()
	{
		return createConnection(this.connectionFactoryName);
	}

	/**
	 * Create connection:
	 * <pre> {@code
	 * // ...
	 * ConnectionFactory connFactory = (ConnectionFactory)jndiContext
	 *    .lookup(this.connectionFactoryName);
	 * Connection connection = connFactory.createConnection();}</pre>
	 * @param cfName ConnectionFactory name
	 */
	public JMSUtil createConnection(String cfName)
	{
		try
		{
			logger.info("Create connection, given factory name: \"{}\", context: {}", cfName, jndiContext);
			// jndiContext is only assigned in init(), so calling this before init fails.
			connectionFactory = (ConnectionFactory)jndiContext
				.lookup(cfName);
			// /////////// CONNECTION
			connection = connectionFactory.createConnection();
		} catch(NamingException ex)
		{
			String err =
				String.format(UNABLE_TO_CREATE_CF_1S_2S, cfName,
					ex.getMessage());
			logger.warn(err, ex);
			close();
			throw new RuntimeException(err, ex);
		} catch(JMSException ex)
		{
			String err =
				String.format(UNABLE_TO_CREATE_CF_1S_2S, cfName,
					ex.getMessage());
			logger.warn(err, ex);
			close();
			throw new RuntimeException(err, ex);
		}
		return this;
	}

	public JMSUtil createSession()
	{
		return createSession(Session.AUTO_ACKNOWLEDGE);
	}

	public JMSUtil createSession(int sessionAckMode)
	{
		// Only the first session is created; an ack mode passed later is ignored.
		if(session != null)
		{
			return this;
		}
		// create session
		try
		{
			session = connection.createSession(false,// not transactional
				sessionAckMode); // acknowledge mode (e.g. AUTO_ACKNOWLEDGE, CLIENT_ACKNOWLEDGE)
		} catch(JMSException ex)
		{
			throw new RuntimeException(
				"Unable to create JMS session: " + ex.getMessage(), ex);
		} finally
		{
			logger.debug("Created JMS session: {}", session);
		}
		return this;
	}

	/** Create a Message consumer */
	public JMSUtil createConsumer()
	{
		if(recvr != null)
		{
			return this;
		}
		try
		{
			// set direction to consumer
			setConsumer();
			recvr =
				session.createConsumer(dest);
			// A JMS connection delivers nothing to consumers until started. Producers can send
			// without it, so only the consumer path starts it.
			connection.start();
		} catch(JMSException ex)
		{
			logger.warn(ex.getMessage());
			throw new RuntimeException(//
				"Unable to create consumer for destination=\"" + dest + "\"", ex);
		}
		return this;
	}

	/** Create a Message producer */
	public JMSUtil createProducer()
	{
		if(sender != null)
		{
			return this;
		}
		try
		{
			// set direction to producer
			setProducer();
			sender = session.createProducer(dest);
			// One TextMessage is created here and reused for every send, with only its text
			// replaced. JMS properties are copied onto it now, so setProperties or
			// setPropertiesFromJson must be called before the producer is created.
			msg = session.createTextMessage();
			applyJMSProperties(msg, jmsProperties);
		} catch(JMSException ex)
		{
			logger.warn(ex.getMessage());
			String err =
				String.format(UNABLE_TO_CREATE_PRODUCER_1S, dest);
			throw new RuntimeException(err, ex);
		}
		return this;
	}

	/** Allocate a JMS Message object */
	public JMSUtil createMessage()
	{
		return createProducer();
	}

	// //////////////////////////////////////////////////////////////////////////
	// JNDI
	// //////////////////////////////////////////////////////////////////////////
	private InitialContext getInitialContext() throws NamingException
	{
		if(isDebug)
		{
			logger.debug(
				"=========== Default properties for context:\n{}",
				printContext(props));
		}
		InitialContext ic =
			new InitialContext(props.getProperties());
		if(isDebug)
		{
			logger.debug("=========== JNDI Context:\n{}",
				printContext(ic));
		}
		return ic;
	}

	private String printContext(PropertiesFile ctx)
	{
		return printContext(ctx.getProperties());
	}

	/**
	 * Print context properties to string.
	 * 
	 * @param ctx
	 *            JNDI Context
	 * @return string of context properties
	 */
	public String printContext(Context ctx)
	{
		String ret = "";
		try
		{
			Hashtable<?, ?> e = ctx.getEnvironment();

			for(Map.Entry<?, ?> val : e.entrySet())
			{
				ret +=
					("  => entry: " + val.getKey() + "=" + val.getValue()
						+ "\n");
			}
		} catch(NamingException ex)
		{
			logger.error(
				"Unable to printout context: " + ex.getMessage(),
				ex);
		}
		return ret;
	}

	/**
	 * Print map entries as a string
	 * 
	 * @param ctx
	 *            Properties key-pairs
	 * @return Return map entry definitions as a property file
	 */
	public String printContext(Properties ctx)
	{
		String ret = "";

		for(Map.Entry<?, ?> val : ctx.entrySet())
		{
			ret +=
				("  => entry: " + val.getKey() + "=" + val.getValue() + "\n");
		}
		return ret;
	}

	/**
	 * Set additional context properties. (example: InitialContextFactory,
	 * ProviderURL) which override parameters in JMS properties file.
	 * Example:
	 * <br><pre>{@code
	 * javax.naming.InitialContextFactory=weblogic.jndi.WLInitialContextFactory
	 * java.naming.provider.url=t3://testhost.example.com:7001 }</pre>
	 *
	 * @param key
	 *            Context property key
	 * @param val
	 *            Context property value
	 * @see #setNamingFactoryInitial(String)
	 * @see #setNamingProviderUrl(String)
	 * @see PropertiesFile
	 */
	public JMSUtil setCtxProperty(String key, String val)
	{
		logger.debug(
			"Setting new context property: key=\"{}\", value=\"{}\"",
			key, val);
		// A later value for the same key replaces the earlier one.
		ctxProps.put(key, val);
		return this;
	}

	private HashMap<String, String> getCtxProperties()
	{
		return ctxProps;
	}

	/**
	 * Initial Context Factory (example:
	 * weblogic.jndi.WLInitialContextFactory)
	 * @param val property value
	 * @return this instance for method chaining
	 * @see #setCtxProperty(String, String)
	 */
	public JMSUtil setNamingFactoryInitial(String val)
	{
		logger.debug("Setting {}, value=\"{}\"",
			InitialContext.INITIAL_CONTEXT_FACTORY, val);
		return setCtxProperty(Context.INITIAL_CONTEXT_FACTORY, val);
	}

	/**
	 * Initial Context provider URL (example: tcp://localhost:7002)
	 * @param val property value
	 * @return this instance for method chaining
	 * @see #setCtxProperty(String, String)
	 */
	public JMSUtil setNamingProviderUrl(String val)
	{
		logger.debug("Setting {}, value=\"{}\"",
			InitialContext.PROVIDER_URL, val);
		return setCtxProperty(Context.PROVIDER_URL, val);
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// Message, Destination, ConnectionFactory, CharSet
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Set message field as the file contents.
	 * @param fName file name
	 * @return this instance for method chaining
	 */
	public JMSUtil setFile(String fName) throws IOException
	{
		// The File is only used to log the absolute path; the read goes through loadFile.
		File tmpf = new File(fName);
		msgFileName = fName;
		logger.debug("Resolving file path: {}", tmpf.getAbsolutePath());
		msgStr =
			readFileAsString(msgFileName);
		return this;
	}
	
	/**
	 * Set message field directly
	 * @param message text to send (or sent previously)
	 * @return this instance for method chaining
	 */
	public JMSUtil setMessage(String message)
	{
		this.msgStr = message;
		return this;
	}

	/**
	 * Set message destination
	 * @param destinationName JMS destination
	 * @return this instance for method chaining
	 */
	public JMSUtil setDestination(String destinationName)
	{
		this.destName = destinationName;
		return this;
	}

	/**
	 * Set connection factory name.
	 * @param cf connection factory name
	 * @return this instance for method chaining
	 */
	public JMSUtil setConnectionFactory(String cf)
	{
		this.connectionFactoryName = cf;
		return this;
	}

	/**
	 * Set file encoding, used when reading the properties file.
	 * @param cs character set name (example: UTF-8).
	 * @return this instance for method chaining
	 */
	public JMSUtil setCharset(String cs)
	{
		charset = cs;
		return this;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Options
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Set up to N=size tasks at once for JMS.
	 * @param sz pool size (default: 2 tasks at once)
	 * @return this instance for method chaining
	 */
	public JMSUtil setPoolSize(int sz)
	{
		poolSize = sz;
		return this;
	}

	/** Verbose logging of each message */
	public JMSUtil setVerbose(boolean b)
	{
		verbose = b;
		return this;
	}

	/**
	 * Number of messages to send/receive.  Used to set the message
	 * print interval.
	 * @param num number of all messages to send/receive.
	 * @return this instance for method chaining
	 */
	public JMSUtil setNumber(int num)
	{
		// Same rule as -n: setNumber(250) prints every 10th message, setNumber(20000) every
		// 1000th.
		msgToProcess = num;
		// print interval is 10^(n-2) for n digits in the message count (min=10)
		printInterval = (long) Math.pow(10, Math.max(1,
			new BigDecimal(msgToProcess).precision() - 2));
		return this;
	}
	
	public synchronized int getTotalProcessed()
	{
		return stats.getTotalProcessed();
	}

	public synchronized int getTotalSent()
	{
		return stats.getTotalSent();
	}
	
	public synchronized int getTotalReceived()
	{
		return stats.getTotalReceived();
	}

	/**
	 * Set the JMS properties to send from a JSON map.
	 * @param jsonData properties to set in json map
	 */
	public JMSUtil setPropertiesFromJson(String jsonData)
	{
		logger.debug("set JMS properties from JSON: {}", jsonData);
		return setProperties(convertJsonToMap(jsonData));
	}

	/**
	 * Set the JMS properties to send.
	 * @param p map to set as JMS properties.
	 */
	public JMSUtil setProperties(Map<String, Object> p)
	{
		// Merges into the existing map; values for the same keys are replaced.
		jmsProperties.putAll(p);
		return this;
	}

	/**
	 * Write properties map to msg properties field
	 * @throws JMSException
	 */
	private static void applyJMSProperties(Message m,
		Map<String, Object> map) throws JMSException
	{
		logger.debug("Set JMS properties using map (msg={})=> {}",
			m, map);

		for(Map.Entry<String, Object> val : map.entrySet())
		{
			String k = val.getKey();
			Object v = val.getValue();
			// Every value, JSON numbers included, is sent as a string property; a null value is
			// sent as the text "[null]".
			m.setStringProperty(k, v == null ? "[null]" : v.toString());
		}
	}

	/**
	 * Properties file (default: "msg.properties")
	 * @param fName
	 * @return property file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public JMSUtil setPropertiesFile(String fName)
		throws FileNotFoundException, IOException
	{
		logger
			.debug("Using properties file: {} (default: {})", fName,
				PROPERTIES_DEFAULT);
		if(props != null)
		{
			logger.warn("ignoring existing properties file");
		}
		// Uses the charset from setCharset, so that must be called first; -p in the constructor
		// reads without it.
		props = new PropertiesFile(fName, charset);
		return this;
	}

	// //////////////////////////////////////////////////////////////////////////
	// File reader utility
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Open a reader for a message file.
	 * @param fName
	 * @param chrSet
	 * @return reader, or null if no file name is given
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @see #readFileAsString(String filename)
	 */
	private static BufferedReader loadFile(String fName,
		String chrSet) throws IOException, FileNotFoundException
	{
		// A null name yields null, which readFileAsString passes on, so an unset gg.jms.msg.file
		// counts as no message in select.
		if(fName == null)			// no file configured
		{
			return null;
		}
		// read file as resource -- may come from jar
		File file = Util.loadFileResource(fName, true);
		logger.info("Reading file: {}", file.getAbsolutePath());
		// FileReader decodes with the platform default charset.
		return new BufferedReader(new FileReader(file));
	}

	/**
	 * Open a reader for a message file.
	 * @param fName File name, which may be inside a jar
	 * @return Buffered reader
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @see #loadFile(String, String)
	 */
	private static BufferedReader loadFile(String fName)
		throws IOException, FileNotFoundException
	{
		return loadFile(fName, null);
	}
	
	/**
	 * Read file as string.  Uses
	 * {@link #loadFile(String)}.
	 * @param fName File name (or, one inside a jar file)
	 * @throws FileNotFoundException
	 * @return File contents as a string
	 * @throws IOException
	 */
	private String readFileAsString(String fName)
		throws IOException, FileNotFoundException
	{
		BufferedReader in = loadFile(fName);
		if(in == null)
		{
			return null;
		}
		logger.debug("Reading file, converting to string: \"{}\"", fName);
		try
		{
			StringBuilder buf = new StringBuilder(200);
			String s = in.readLine();
			while(s != null)
			{
				// Every line gets "\n", so CRLF files come back with LF and the result always ends
				// in a newline. An empty file gives "".
				buf.append(s).append("\n");
				s = in.readLine();
			}
			return buf.toString();
		} finally
		{
			in.close();
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Runtime operations
	// //////////////////////////////////////////////////////////////////////////
	private void close() 
	{
		try
		{
			// The fields are nulled even if closing throws, so a second close() does nothing, and the
			// next init() sets up a new connection, session, producer or consumer.
			if(connection != null)
			{
				connection.close();
			}
		} catch(JMSException e)
		{
			logger
				.warn(
					"[Ignoring] Exception: " + e.toString(), e);
		} finally
		{
			connection = null;
			session = null;
			sender = null;
			recvr = null;
			initComplete = false;
		}
	}		
	
	/**
	 * Compute the elapsed time (in seconds) from the start time.
	 * @param start_ns start time (in nanoseconds), previously
	 * fetched by calling <code>System.nanoTime();</code>
	 * @param output_msg
	 * @return elapsed time (in seconds)
	 */
	private long logElapsedTime(long start_ns, String output_msg)
	{
		// toSeconds truncates, so 2,999 ms reports 2 seconds, and anything under one second is
		// returned as 1.
		long duration_ns = System.nanoTime() - start_ns;
		// convert to seconds:
		long sec = TimeUnit.NANOSECONDS.toSeconds(duration_ns);
		long ms = TimeUnit.NANOSECONDS.toMillis(duration_ns);
		logger.info(
			"Elapsed time {}: {} seconds ( == {} ms)",
			output_msg, sec, ms);
		// at least 1 second, to avoid a divide by zero
		return sec == 0 ? 1 : sec;
	}
	
	/**
	 * Conditional printing; if verbose, print; if message is one of the first 10 messages,
	 * the print interval (every X messages), or the last message, then print.
	 * @param i message counter
	 * @return true if message contents should be printed.
	 */
	private boolean shouldPrint(int i)
	{
		// With 5000 messages and an interval of 100, messages 1 to 10, every hundredth message and
		// message 5000 are printed; verbose prints all.
		if(verbose ||
			(i <= 10 || //  first 10
			i == msgToProcess || // last one
			(i) % printInterval == 0)) // every X executions
		{
			return true;
		}
		return false;
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// JSON
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Convert json properties to a map.
	 * @param jsonData
	 * @return map of json properties
	 */
	private Map<String, Object> convertJsonToMap(String jsonData)
	{
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		
		// Flattens the JSON: keys from nested objects land in the same map, true, false and null
		// values are dropped, and numbers are kept as their text. A key stays current until the
		// next key, so all string or number elements of an array end up under the preceding key
		// and the last one wins. A repeated key also keeps its last value.
		JsonParser parser = Json.createParser(new StringReader(jsonData));

		String key = null;
		String value = null;
		JsonParser.Event event;
		while(parser.hasNext())
		{
			event = parser.next();
			switch(event)
			{
			case START_ARRAY:
			case START_OBJECT:
			case VALUE_TRUE:
			case VALUE_FALSE:
			case VALUE_NULL:
			case END_OBJECT:
			case END_ARRAY:
				if(isDebug)
				{
					logger.debug(
						"Parse json (ignore): event=" + event.toString());
				}
				break;
			case KEY_NAME:
				// get key
				key = parser.getString();
				if(isDebug)
				{
					logger.debug("event=[" + event.toString() + "] "
						+ "key=[" + key + "]");
				}
				break;
			case VALUE_STRING:// fall through
			case VALUE_NUMBER:
				value = parser.getString();
				if(isDebug)
				{
					logger.debug(
						"  event=[" + event.toString() + "] " + "value=["
							+ value + "]");
				}
				// Only reached when a value precedes every key, such as a top-level array or
				// scalar.
				if(key == null)
				{
					throw new IllegalArgumentException(
						"Expecting key for value: " + "key=[" + key
							+ "], value=[" + value + "]");
				}
				map.put(key, value);
				break;
			default:
				if(isDebug)
				{
					logger.debug("  event=[(unknown)" + event.toString()
						+ "]");
				}
			}
		}
		return map;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Executable
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Send/receive message
	 */
	@Override
	public Object call() throws JMSException
	{
		long elapsedSecs = 0;
		// Reset at the start of each call, so "from startup" counts from here rather than from
		// construction.
		appStartTime_ns = System.nanoTime();
		try
		{
			// Run m messages
			firstMsgStartTime_ns = System.nanoTime();
			for(int i = 1; i <= msgToProcess; i++)
			{
				// for now, receive and send synchronously
				if(direction.isConsumer())
				{
					msg = recvr.receive();
					stats.addTotalReceived(1);
					// Conditional printing; if verbose, print; if message is one of the first 10,
					// the print interval (every X messages), or the last message, then print.
					if(shouldPrint(i))
					{
						printer.printMessage(msg, i, verbose);
					}
				}
				if(direction.isProducer())
				{
					// set message info (if allowed by msg):
					String m = fmtMsg ?
						String.format(msgStr, i, msgToProcess, new Date())
						 : msgStr;
					// set message as text
					((TextMessage)msg).setText(m);
					// conditional message printing
					if(shouldPrint(i))
					{
						logger.info("Sending message ["
							+ i + (!verbose ? "]" : "] => " + m));
					}
					sender.send(msg);
					stats.addTotalSent(1);
				}
			}
		} catch(JMSException e)
		{
			logger.error(
				"JMS exception: " + e.toString(), e);
			throw e;
		} finally
		{
			// The connection, and with it its session, producer and consumer, is closed whether
			// the loop finished or threw.
			close();
			// print runtime after close
			elapsedSecs = logElapsedTime(appStartTime_ns,
				"from startup");
			if(firstMsgStartTime_ns > 0)
			{
				elapsedSecs = logElapsedTime(firstMsgStartTime_ns,
					"from first message");
			}
			// Integer division, based on msgToProcess: 5000 messages in 3 seconds reports 1666
			// msg/sec.
			logger.info("Processed {} msg in {} seconds => {}msg/sec",
				msgToProcess, elapsedSecs, (msgToProcess / elapsedSecs));
		}
		// firstMsgStartTime_ns is always set above, so the returned value is the time from the
		// first message.
		return elapsedSecs;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Factories
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Alias for {@link JMSUtil#JMSUtil()}.
	 * @return New instance of the JMS send utility.
	 */
	public static JMSUtil create()
	{
		return new JMSUtil();
	}
	
	/**
	 * Alias for {@link JMSUtil#JMSUtil(Property)}.
	 * @param opt new instance w/ @see {#Property}
	 * (possible values: {@link #Producer} or {@link #Consumer} )
	 * @return New instance of the JMS compatible messaging utility.
	 */
	public static JMSUtil create(Property opt)
	{
		return new JMSUtil(opt);
	}

	/**
	 * Alias for create(Property.PRODUCER);
	 * @return New instance of the JMS message producer.
	 */
	public static JMSUtil newProducer()
	{
		return create(Property.PRODUCER);
	}

	/**
	 * Alias for create(Property.CONSUMER);
	 * @return New instance of the JMS message consumer.
	 */
	public static JMSUtil newConsumer()
	{
		return create(Property.CONSUMER);
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// JMS Message Direction (Producer/Consumer)
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Explicitly set message context (direction)
	 * @param m message context
	 * (See {@link Property#isProducer()} and {@link Property#isConsumer()} )
	 * @return this instance for method chaining
	 */
	public JMSUtil setMsgContext(Property m)
	{
		this.direction = m;
		return this;
	}

	/**
	 * Set message direction to PRODUCER direction (for method chaining).
	 * @return this instance for method chaining
	 * @see Property#isProducer()
	 */
	public JMSUtil setProducer()
	{
		this.direction = Property.PRODUCER;
		return this;
	}

	/**
	 * Set message direction to CONSUMER direction (for method chaining).
	 * @return this instance for method chaining
	 * @see Property#isConsumer()
	 */
	public JMSUtil setConsumer()
	{
		this.direction = Property.CONSUMER;
		return this;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Static convenience for sending messages
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Example wrapper method to send a message.
	 * @param m message to send
	 * @return this, the JMS producer instance. 
	 * Initializes when send is called.
	 * <p>
	 * <b>Example Usage</b>
	 * <pre> {@code
	 *     JMSUtil.create().send("hello, world").send().send();}</pre>	 
	 */
	public JMSUtil send(String m)
	{
		return setMessage(m).send();
	}
	
	/**
	 * Send message to the destination.
	 * Sets direction to {@link Property#PRODUCER}, if null
	 * @return this instance for method chaining
	 */
	public JMSUtil send()
	{
		// A direction already set to consumer is rejected before init opens anything.
		if(direction == null)
		{
			direction = Property.PRODUCER;
		} else if(!direction.isProducer())
		{
			throw new IllegalArgumentException(
				"Must select 'producer' to send messages, and 'consumer' "
					+ "to receive messages.");
		}
		return run();
	}
	
	/**
	 * Receive messages.
	 * Sets direction to {@link Property#CONSUMER}, if null
	 * @return this instance for method chaining
	 */
	public JMSUtil receive()
	{
		if(direction == null)
		{
			direction = Property.CONSUMER;
		} else if(!direction.isConsumer())
		{
			throw new IllegalArgumentException(
				"Must select 'producer' to send messages, and 'consumer' "
					+ "to receive messages.");
		}
		return run();
	}
	
	/**
	 * Initialize, then run the send/receive task in a thread pool,
	 * waiting up to 60 seconds for it to complete.
	 * @return this instance for method chaining
	 */
	public JMSUtil run()
	{
		// init runs in the caller's thread, so its RuntimeExceptions propagate unwrapped. Failures
		// inside call() arrive as ExecutionException and are rethrown as GGException.
		Exception e = null;
		String errMsg = null;
		try
		{
			// initialize first, so configuration errors are thrown upfront
			init();
			// A new pool is built on each run() and shut down in the finally block.
			pool = Executors.newFixedThreadPool(poolSize);
			Future<Object> result = pool.submit(this);
			// wait for task to complete (max 60 seconds)
			Object res = result.get(60, TimeUnit.SECONDS);
			if(result.isDone())
			{
				logger.info("Job complete:" + this + "[object: " + res + "]");
			} else
			{
				logger.warn("Job is NOT complete:" + this + "[object: " + res + "]");
			}
		} catch(InterruptedException ex)
		{
			errMsg = "Interrupted while processing: " + ex.getMessage();
			e = ex;
		} catch(ExecutionException ex)
		{
			errMsg = "Exception during execution: " + ex.getMessage();
			e = ex;
		} catch(TimeoutException ex)
		{
			errMsg = "Timeout during execution: " + ex.getMessage();
			e = ex;
		} finally
		{
			// shutdownNow interrupts a task still blocked in receive() after a timeout, so it closes
			// its connection and the pool's thread ends.
			if(pool != null)
			{
				pool.shutdownNow();
			}
			// Thrown from finally so the pool is shut down before the error leaves run().
			if(e != null)
			{
				logger.error(errMsg, e);
				throw new GGException(errMsg, e);
			}
		}
		return this;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Util
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized String toString()
	{
		int r = getTotalReceived();
		int s = getTotalSent();
		int p = getTotalProcessed();
		return "JMS " + direction + ": received=" + r + "/sent=" + s + "/total=" + p;
	}
	// //////////////////////////////////////////////////////////////////////////
	// Main
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Execute JMS send/receive utility using command line arguments.
	 * Pass "-h" to see the usage message.
	 * @param args Command line arguments
	 * @see #USAGE_MSG
	 */
	public static void main(String args[])
	{
		JMSUtil s = new JMSUtil(args);
		s.run();
	}
	// //////////////////////////////////////////////////////////////////
	// Util Classes //
	// //////////////////////////////////////////////////////////////////
	public static enum Property
	{
		PRODUCER, CONSUMER;
		
		public boolean isProducer()
		{
			if(this == Property.PRODUCER)
			{
				return true;
			}
			return false;
		}

		public boolean isConsumer()
		{
			if(this == Property.CONSUMER)
			{
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Message counter -- thread safe (for use in worker thread).
	 */
	private static class Stats
	{
		/**
		 * Each add updates its own counter and totalProcessed under one lock, so totalProcessed
		 * always equals totalSent + totalReceived.
		 */
		private int totalProcessed = 0;
		private int totalSent = 0;
		private int totalReceived = 0;
		
		public Stats ()
		{
	}

		public synchronized int getTotalProcessed()
		{
			return totalProcessed;
		}

		public synchronized int getTotalSent()
		{
			return totalSent;
		}

		public synchronized int getTotalReceived()
		{
			return totalReceived;
		}

		public synchronized void addTotalSent(int n)
		{
			totalSent += n;
			totalProcessed += n;
		}
		
		public synchronized void addTotalReceived(int n)
		{
			totalReceived += n;
			totalProcessed += n;
		}
	}	
}
