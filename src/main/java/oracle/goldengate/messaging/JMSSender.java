package oracle.goldengate.messaging;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.goldengate.datasource.conf.PropertyOption.BooleanOption;
import oracle.goldengate.datasource.conf.PropertyOption.MsgDeliveryMode;
import oracle.goldengate.datasource.conf.PropertyOption.MsgQueueOrTopic;
import oracle.goldengate.datasource.conf.PropertyOption.MsgSessionMode;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends text and map messages to a JMS queue or topic.
 * <p>
 * Initialize the sender with a Properties object. The same properties are passed to the JNDI InitialContext, so they may also
 * hold JNDI settings.
 * <p>
 * By default, JNDI is used to look up the connection factory and the destination, which must already be bound in the naming
 * context. When <i>PROP_USE_JNDI</i> ("gg.jmshandler.usejndi") is set to false, the connection factory is created from its class
 * name (<i>PROP_CONNECTION_FACTORY_CLASS</i>) and a connection URL (<i>PROP_CONNECTION_URL</i>), and destinations are created
 * through the session.
 * <p>
 * Destination names may contain the masks ${catalogName}, ${schemaName}, ${tableName} and ${opType}; they are resolved per message
 * from the GG_CATALOG, GG_SCHEMA, GG_TABLE and GG_OPTYPE message properties. One producer is kept per resolved destination name.
 * <p>
 * If <i>PROP_USE_LOCAL_TX</i> ("gg.jmshandler.localtx") is true (default), a transacted session is used; see commit() and rollback().
 * <p>
 * The connection user and password may be set with <i>PROP_CONNECTION_USER</i> and <i>PROP_CONNECTION_PASSWORD</i>.
 */

public class JMSSender implements JmsClient {
	private static final Logger logger = LoggerFactory.getLogger(JMSSender.class);

	/** System property that, when true, prints the initial context after it is created. */
	public static final String PRINT_INITIAL_CONTEXT = "oracle.goldengate.messaging.printInitialContext";
	/**
	 * Read once when the class loads. Only "true", in any case, enables it.
	 */
	private static final boolean printInitialContext = Boolean.getBoolean(PRINT_INITIAL_CONTEXT);

	private static final String MSG_ERROR_DESTINATION_TYPE_UNSET = "Could not initialize JMS delivery: destination type (queue or topic) is not set";
	private static final String MSG_ERROR_DESTINATION_NAME_UNSET = "Could not initialize JMS delivery: destination name (the name of the queue or topic) is not set";
	private static final String MSG_ERROR_DESTINATION_MASK_INVALID = "Could not initialize JMS delivery: destination name mask has embedded spaces";


	/**
	 * If not using JNDI and the connection factory is explicitly created, this is the class name of the connection factory, e.g.,
	 * "com.ibm.mq.jms.MQQueueConnectionFactory" or "oracle.jms.AQjmsFactory".
	 */
	public static final String PROP_CONNECTION_FACTORY_CLASS   = "gg.jmshandler.connection.factoryclass";

	/** If not using JNDI and the connection factory is explicitly created, this is the URL passed to the connection factory's constructor.  */
	public static final String PROP_CONNECTION_URL             = "gg.jmshandler.connection.url";

	/** If set, a user name used during connection creation. */
	public static final String PROP_CONNECTION_USER = "gg.jmshandler.user";

	/** If set, a password used during connection creation. */
	public static final String PROP_CONNECTION_PASSWORD = "gg.jmshandler.password";

	/** Used to determine whether JNDI should be used to look up connection factories and destinations. */
	public static final String PROP_USE_JNDI = "gg.jmshandler.usejndi";

	/** Connection factory (from initial context). See PROP_USE_JNDI for an explanation of JNDI. */
	public static final String PROP_CF          = "gg.jmshandler.connectionfactory";

	/** Destination type [queue|topic]; default is queue. */
	public static final String PROP_QORT        = "gg.jmshandler.queueortopic";

	/** Name of (already existing) destination. Can contain destination name masks for dynamic destination naming. */
	public static final String PROP_DN          = "gg.jmshandler.destination";

	/** Physical destination name; the destination is created through the session instead of looked up through JNDI. Can contain destination name masks. */
	public static final String PROP_DN_PHYSICAL          = "gg.jmshandler.physicalDestination";

	/** Session mode used when creating the JMS session. */
	public static final String PROP_SESSIONMODE             = "gg.jmshandler.sessionmode";

	/** Control the delivery mode. Set to a boolean value, see MsgDeliveryMode. */
	public static final String PROP_PERSIST             = "gg.jmshandler.persistent";

	/** Message priority; if not set, the producer's default is used. */
	public static final String PROP_PRIORITY    = "gg.jmshandler.priority";

	/** How long to keep the message (milliseconds) before it is discarded; if not set, the producer's default is used. */
	public static final String PROP_TIMETOLIVE  = "gg.jmshandler.timetolive";

	/** If true (default), use a local JMS transaction. */
	public static final String PROP_USE_LOCAL_TX = "gg.jmshandler.localtx";

	/**
	 * Mask tokens are replaced literally in destination names.
	 */
	public static final String PROP_SUB_CATALOG = "${catalogName}";

	public static final String PROP_SUB_SCHEMA = "${schemaName}";

	public static final String PROP_SUB_TABLE = "${tableName}";

	public static final String PROP_SUB_OPTYPE = "${opType}";


	/** Connection factory name looked up through JNDI when none is set. */
	protected static final String DEFAULT_CONNECTION_FACTORY_NAME = "ConnectionFactory";

	/**
	 * Separator for cache keys in _destinationNames. It is a control character, not expected in
	 * catalog, schema, table or op-type names.
	 */
	private static final char OBJ_DELIM = '\001';

	private Properties props = null;
	private InitialContext  _iniCtx = null;
	private MsgQueueOrTopic destType = null;

	private ConnectionFactory _cf = null;
	private Connection _con = null;
	private Session _session = null;

	/**
	 * Keyed by the resolved destination name, one producer per destination.
	 */
	private Map<String, Producer> _producers = new HashMap<String, Producer>();

	/**
	 * Maps a catalog/schema/table/op-type key to its resolved destination name.
	 */
	private Map<String, String> _destinationNames = new HashMap<String, String>();

	private String    _destName;
	private String    _destNamePhysical;
	private boolean   isDynamicNaming = false;
	private int       priority;
	private long      timeToLive;
	private MsgDeliveryMode deliveryMode;

	/**
	 * JMS delivery mode constant derived from deliveryMode. It is recomputed in
	 * setProducerProperties.
	 */
	private int       deliveryMode_val; // int value of deliveryMode

	private boolean   useLocalTx       = true;

	private boolean   initialized     = false;

	/** constructor. */
	public JMSSender(){
		initialized = false;
	}

	private String getProp(final String key){
		return getProp(key, this.props);
	}

	private String getProp(final String key, final String defaultValue){
		return getProp(key, defaultValue, this.props);
	}

	private static String getProp(final String key, final Properties p){
		return getProp(key, null, p);
	}
	/**
	 * Gets the property value, and trims the whitespace. If the value is null or a blank string, null is returned.
	 */
	protected static String getProp(final String key, final String defVal, final Properties p){
		// Properties are only set by initialize, so any property read before it fails here.
		if(p == null){
			throw new ConfigException("No properties set for JMS delivery (initialize must be called before properties can be set)."); //$NON-NLS-1$
		}

		// The default applies only when the key is absent. A key present with a blank value still
		// yields null, so PROP_QORT set to spaces reaches the null check in initialize despite the
		// "queue" default.
		String s = defVal != null ? p.getProperty(key, defVal) : p.getProperty(key);

		// Because we pass through the function, always trim the string.
		s = (s == null || s.trim().equals("")) ? null : s.trim(); //$NON-NLS-1$ // getProperty could return null, so trim could NPE

		return s;
	}

	/**
	 * Like getProp, but for a gg.jmshandler.* key prefers the shorter gg.jms.* form of the key when that one is set.
	 * Keys are matched case-insensitively. The value is trimmed; a null or blank value gives null.
	 */
	protected static String getProp2(final String key, final String defVal, final Properties p){
		if(p == null){
			throw new ConfigException("No properties set for JMS delivery (initialize must be called before properties can be set)."); //$NON-NLS-1$
		}

		final String prefixL = "gg.jmshandler."; //$NON-NLS-1$
		final String prefixS = "gg.jms." ; //$NON-NLS-1$
		final int    lenL = prefixL.length();

		final String longKey = key;
		// The short key is built only when the key contains "gg.jmshandler". For example,
		// "gg.jmshandler.priority" gives "gg.jms.priority". The prefix length is cut from the
		// front, so the long prefix is expected at the start of the key.
		final String shortKey = longKey.toLowerCase().contains(prefixL.substring(0, lenL-1)) ? prefixS + longKey.substring(lenL, key.length()).trim(): null;

		// Prefer to use the short key
		final boolean hasShortKey = shortKey != null ? containsKey(shortKey, p) : false;
		final String useKey = hasShortKey ? shortKey : longKey;

		// getProperty may return null
		String s = defVal != null ? getPropertyCaseInsensitive(useKey, p, defVal) : getPropertyCaseInsensitive(useKey, p);

		// Because we pass through the function, always trim the string.
		s = (s == null || s.trim().equals("")) ? null : s.trim(); //$NON-NLS-1$

		return s;
	}

	private static boolean containsKey(final String key, Properties p ){
		return getPropertyCaseInsensitive(key, p) != null;
	}

	private static String getPropertyCaseInsensitive(final String key, final Properties p){
		return getPropertyCaseInsensitive(key, p, null);
	}

	/**
	 * Gets the property using case insensitive search. If debug is enabled and the key found differs in case, a warning is logged.
	 *
	 * @return The value of property found, defVal if not found.
	 */
	private static String getPropertyCaseInsensitive(final String key, final Properties p, String defVal){
		String ret = defVal;

		Set<Map.Entry<Object, Object>> set = p.entrySet();
		// The first case-insensitive match in the entry set wins. Hashtable iteration order is
		// unspecified, so keys that differ only in case give no defined result. Defaults chained
		// into the Properties are not searched.
		for(final Map.Entry<Object, Object> e : set){
			final String eKey = e.getKey().toString();
			if(key.toLowerCase().equals(eKey.toLowerCase())){
				ret = e.getValue().toString();

				if(!key.equals(e.getKey().toString())){
					// The warning is emitted at warn level but only when debug logging is enabled.
					if(logger.isDebugEnabled()) logger.warn("Property for key '" + key + "' found using case-insensitive search for key '" + e.getKey() + "'."
							               + " Using case-insensitive properties may not be supported in future releases.");
				}
				break;
			}
		}
		return ret;
	}

	public boolean getUseLocalTX(){
		return this.useLocalTx;
	}

	public void setUseLocalTX(boolean b){
		this.useLocalTx = b;
	}

	protected boolean isInitialized(){
		return initialized;
	}


	private static InitialContext getInitialContext(final Properties p) throws Exception {
		// Only the text "false", in any case, disables JNDI. An unset or any other value uses
		// JNDI.
		final boolean  useJndi = !"false".equalsIgnoreCase(getProp( PROP_USE_JNDI, p)); //$NON-NLS-1$

		logger.info(useJndi
				? "Using JNDI to lookup connection factory and destination " //$NON-NLS-1$
				: "NOT using JNDI: the connection factory and destination will be explicitly created."); //$NON-NLS-1$

		InitialContext ctx = null;

		if(useJndi){
			Properties initCtxProps = new Properties();
			// The InitialContext receives a copy of every sender property, so JNDI settings such
			// as java.naming.provider.url may sit alongside the gg.jmshandler.* keys.
			initCtxProps.putAll(p);

			logger.debug("Creating JNDI InitialContext..."); //$NON-NLS-1$
			try{
				ctx = new InitialContext(initCtxProps);
				logger.info("Created JNDI InitialContext (" + ctx.getClass().getName() + "): " + ctx); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}catch(Exception initCtxEx){
				logger.warn("Unable to create InitialContext: " + initCtxEx.getMessage() + " (" + initCtxEx + ")", initCtxEx); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				Object[] args =  {  initCtxProps  };
				Class[]  argTypes = { Hashtable.class };

				try{
					// Second attempt through the Hashtable constructor by reflection. If it also
					// fails, the first exception is rethrown, not this one.
					ctx = (InitialContext) Util.newInstance("javax.naming.InitialContext", args, argTypes); //$NON-NLS-1$
					logger.warn("Manual instantiation of InitialContext was successful. Continuing..."); //$NON-NLS-1$
				}catch(Exception e){
					if(logger.isDebugEnabled()){
						logger.warn("==== Unsurprisingly, can't explicitly create initial context. Ignoring this exception: " //$NON-NLS-1$
								+ e.getLocalizedMessage() + " (" + e + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						logger.warn("==== Ignoring previous exception (" + e + ")"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					throw initCtxEx; // throw the original exception
				}
			}

			if(logger.isDebugEnabled() || printInitialContext){
				printInitialContext(ctx);
			}
		}
		// if not using jndi, nothing to do.
		return ctx;
	}

	/**
	 * Gets the connection factory. With an initial context, the name PROP_CF (or DEFAULT_CONNECTION_FACTORY_NAME if unset) is looked up.
	 * Without one, the factory is created from PROP_CONNECTION_FACTORY_CLASS and PROP_CONNECTION_URL.
	 *
	 * @param initCtx
	 *           JNDI InitialContext, may be null.
	 * @param p
	 *           Properties used to initialize the JMS sender.
	 *
	 * @return a ConnectionFactory.
	 */
	private static ConnectionFactory getConnectionFactory(final InitialContext initCtx,
			final Properties p) throws ConfigException, NamingException {
		Object cfObj       = null;
		String msg          = ""; //$NON-NLS-1$

		if(initCtx != null){
			String cfName = getProp(PROP_CF, p);
			if(cfName == null){
				cfName = DEFAULT_CONNECTION_FACTORY_NAME; // a default name
				logger.warn("Using JNDI, and the connection factory is not set. Using default value for connection factory name: '" + cfName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			cfObj = initCtx.lookup(cfName);
			msg = msg + "JNDI lookup for connection factory '" + cfName + "' returned: " + (cfObj == null ? "(object not found)" : cfObj.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		}else{
			// create connection factory with class name, url, etc.
			logger.warn("Not using JNDI to lookup connection factory. Attempting to " //$NON-NLS-1$
					 + "create the connection factory explicitly from a class name and a URL."); //$NON-NLS-1$

			String connectionFactoryClassName = getProp(PROP_CONNECTION_FACTORY_CLASS, p);
			if(connectionFactoryClassName == null){
				throw new ConfigException("Connection factory class name is not set (" + PROP_CONNECTION_FACTORY_CLASS + ")."); //$NON-NLS-1$ //$NON-NLS-2$
			}

			String connectionUrl = getProp(PROP_CONNECTION_URL, p);
			if(connectionUrl == null){
				throw new ConfigException("Connection URL is not set (" + PROP_CONNECTION_URL + ")."); //$NON-NLS-1$ //$NON-NLS-2$
			}

			final Object[] ctorParams =  {   connectionUrl   };
			final Class[]  ctorTypes  =  {   String.class    };

			cfObj = Util.newInstance( connectionFactoryClassName, ctorParams, ctorTypes);

			msg = msg + "Created connection factory: '" + connectionFactoryClassName + "' (class: " + cfObj.getClass().getName() + ")";//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// Only extends the log message. The factory is used through the generic ConnectionFactory
		// interface either way.
		if(cfObj instanceof TopicConnectionFactory) msg = msg + " (a type of TopicConnectionFactory)"; //$NON-NLS-1$
		if(cfObj instanceof QueueConnectionFactory) msg = msg + " (a type of QueueConnectionFactory)";//$NON-NLS-1$
		logger.info(msg);
		// An object bound under the name that is not a ConnectionFactory fails this cast. The
		// failure surfaces from initialize and triggers cleanup.
		return (ConnectionFactory) cfObj;
	}

	/**
	 * Creates the JNDI InitialContext (if JNDI is used), the connection factory, the connection and the session.
	 * <p>
	 * Properties passed to the InitialContext may include:
	 * </p>
	 * <ul>
	 *   <li>java.naming.factory.initial (INITIAL_CONTEXT_FACTORY)
	 *   <li>java.naming.provider.url (PROVIDER_URL)
	 *   <li>java.naming.security.authentication(SECURITY_AUTHENTICATION)
	 *   <li>java.naming.security.credentials(SECURITY_CREDENTIALS)
	 *   <li>java.naming.security.principal(SECURITY_PRINCIPAL)
	 * </ul>
	 *
	 * @param initprops Properties
	 *           Properties used to configure the sender and to create the InitialContext.
	 */
	public void initialize(final Properties initprops) throws Exception  {
		this.props = initprops;

		initialized = false;

		final String  connUser  = getProp(PROP_CONNECTION_USER);
		final String  connPasswd = getProp(PROP_CONNECTION_PASSWORD);
		final String  queueOrTopic = getProp(PROP_QORT, "queue");// default is queue //$NON-NLS-1$

		// The current field value is the default when the property is absent. Calling
		// setUseLocalTX before initialize therefore takes effect only if PROP_USE_LOCAL_TX is
		// unset.
		final String localTxSetting = getProp(PROP_USE_LOCAL_TX, "" + useLocalTx);
		// Any text other than "true", in any case, gives false.
		final boolean  localTx = Boolean.parseBoolean(localTxSetting);
		if(logger.isDebugEnabled()) logger.debug("localTx was set by handler to : " + useLocalTx //$NON-NLS-1$
				+ ", "//$NON-NLS-1$
				+ " the global setting was: " + localTxSetting + "... Using: " + localTx);//$NON-NLS-1$ //$NON-NLS-2$
		// This overwrites the field, so a later re-initialize uses this result as its default.
		useLocalTx = localTx;

		// With a transacted session, JMS ignores the acknowledge mode, so sessionMode matters only
		// when local transactions are off.
		final int     sessionMode = MsgSessionMode.getOption(getProp(PROP_SESSIONMODE, MsgSessionMode.auto.toString())).getValue();

		_destName   = getProp(PROP_DN);
		_destNamePhysical   = getProp(PROP_DN_PHYSICAL);

		// The physical name takes precedence. The logical name is checked only when no physical
		// name is set. These checks run before the try block, so their exceptions skip cleanup.
		if(_destNamePhysical != null){
			if(isDynamic(_destNamePhysical)){
				// Only dynamic masks are checked for spaces. A static name with spaces is accepted
				// here.
				if(_destNamePhysical.contains(" ")){ //$NON-NLS-1$
					throw new ConfigException(MSG_ERROR_DESTINATION_MASK_INVALID);
				}
				isDynamicNaming = true;
			}
		}else if(_destName != null){
			if(isDynamic(_destName)){
				if(_destName.contains(" ")){ //$NON-NLS-1$
					throw new ConfigException(MSG_ERROR_DESTINATION_MASK_INVALID);
				}
				isDynamicNaming = true;
			}
		}

		if(!useLocalTx){
			logger.warn("Local JMS transactions have been disabled."); //$NON-NLS-1$
		}else{
			logger.info("Local JMS transactions enabled."); //$NON-NLS-1$
		}

		try{
			if(queueOrTopic == null) {
				throw new ConfigException(MSG_ERROR_DESTINATION_TYPE_UNSET);
			}

			if(_destName == null && _destNamePhysical == null){
				throw new ConfigException(MSG_ERROR_DESTINATION_NAME_UNSET);
			}

			destType = MsgQueueOrTopic.valueOf(queueOrTopic);

			_iniCtx = getInitialContext(props);
			_cf     = getConnectionFactory(_iniCtx, props);

			// With a user set, the password is passed even when it is null.
			_con = (connUser != null) ? _cf.createConnection(connUser, connPasswd) : _cf.createConnection();

			_session = _con.createSession(useLocalTx, sessionMode);
			initialized = true;
		}catch(Exception e){
			assert !initialized : "JMS Sender was not initialized."; //$NON-NLS-1$
			logger.warn("Unable to initialize JMS delivery: " + e);//$NON-NLS-1$
			// On failure, everything created so far is closed and initialized stays false. The
			// next get or send call then retries initialize with the same properties.
			cleanUpOnJMSException();
			throw e;
		}

		assert initialized : "JMS Sender is initialized."; //$NON-NLS-1$
	}

	private static void printInitialContext(final InitialContext ctx){
		logger.info("InitialContext: {");//$NON-NLS-1$
		try{
			logger.info("  getEnvironment: { " +  ctx.getEnvironment() + "}"); //$NON-NLS-1$ //$NON-NLS-2$
			logger.info("  list : { "); //$NON-NLS-1$
			// Lists the bindings at the root of the context. Any failure here is logged and not
			// rethrown.
			NamingEnumeration<NameClassPair> e = ctx.list(""); //$NON-NLS-1$
			while(e.hasMore()) {
				NameClassPair key = e.next();
				logger.info("    NameClassPair: " + key + ", name: " + key.getName() + ", className: " + key.getClassName() ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			logger.info("  }");//$NON-NLS-1$
		}catch(Exception e){
			logger.info("  exceptions: { " + e.getLocalizedMessage() + " (" + e + ") }"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}finally{
			logger.info("} (end of InitialContext)"); //$NON-NLS-1$
		}
	}

	/**
	 * Closes all message producers, the session (committing first if local transactions are enabled), the connection and the
	 * initial context, sets the references to null and marks the sender as not initialized.
	 */
	private void cleanUpOnJMSException(){
		// Producers are closed before the session and connection that created them.
		Set<String> keys = _producers.keySet();
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext()){
			final String key = iter.next();
			final Producer producer = _producers.get(key);
			logger.info("Closing Producer " + producer.type + " '" + key + "'");//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
			closer(producer.messageProducer);
		}
		_producers.clear();

		logger.info("Closing Session");//$NON-NLS-1$
		closer(_session);
		_session = null;

		logger.info("Closing Connection");//$NON-NLS-1$
		closer(_con);
		_con = null;

		// Nulling the factory forces initialize to create or look it up again.
		_cf = null; // a ConnectionFactory has no close method

		logger.info("Closing Context");//$NON-NLS-1$
		closer(_iniCtx);
		_iniCtx = null;

		// Marks the sender for re-initialization on the next get or send call. _destinationNames
		// and isDynamicNaming are kept.
		initialized = false;
	}

	/**
	 * Closes the object. If the object is a Session and local transactions are enabled, commits first. Logs (at the warn level) any exception thrown by the close operation.
	 */
	private void closer(Object obj){
		// Null is accepted so cleanup can run after a partial initialize.
		if(obj == null){ return;}
		try {
			if(obj instanceof Session){
				Session session = (Session) obj;
				// With local transactions on, closing the session commits whatever was sent since
				// the last commit. This applies to every cleanup, including cleanup after a failed
				// send.
				if(useLocalTx){
					session.commit();
				}
				session.close();
			}else if(obj instanceof MessageProducer){
				((MessageProducer) obj).close();
			}else if(obj instanceof Context){
				((Context) obj).close();
			}else if(obj instanceof Connection){
				((Connection) obj).close();
			}else if(obj instanceof Closeable){
				 ((Closeable) obj).close();
			}else{
				// Unknown types are only logged by the catch below, so closer never throws.
				throw new Exception("Unexpected type of object to close, " + obj); //$NON-NLS-1$
			}
		} catch (Exception e) {
			logger.warn("Exception closing object \"" + obj + "\": " + e);   //$NON-NLS-1$//$NON-NLS-2$
		}
	}

	/**
	 * Creates a text message. If not initialized, initialize is called. The creation time stamp ("GG_JMS_TIMESTAMP") and the
	 * creation duration ("GG_JMS_MSG_CREATE_DURATION") are set as message properties.
	 *
	 * @see #sendTextMessage(TextMessage)
	 *
	 * @param   text
	 *            A String containing the message's data
	 *
	 * @see javax.jms.Session#createTextMessage(String)
	 */
	public TextMessage getTextMessage(final String text) throws Exception {

		// initialize is called outside the try block, so its failures are already cleaned up
		// inside initialize.
		if(!initialized){
			initialize(props);
		}

		TextMessage message = null;

		try{
			// Creates a TextMessage object used to send a message containing a String.
			if(logger.isDebugEnabled()) logger.debug("Creating JMS Text Message, contents length: " + text.length()); //$NON-NLS-1$

			// Wall-clock time in milliseconds since the epoch, stored as GG_JMS_TIMESTAMP.
			final long jmsTs          = System.currentTimeMillis();
			final long tsStart        = System.nanoTime();
			    message    = _session.createTextMessage(text);
			// Elapsed nanoseconds are truncated to whole milliseconds. For example, 1,999,999 ns
			// gives 1.
			final long msgCreateTime = (System.nanoTime() - tsStart) / (1000 * 1000);

			message.setLongProperty("GG_JMS_TIMESTAMP", jmsTs);                          //$NON-NLS-1$
			message.setLongProperty("GG_JMS_MSG_CREATE_DURATION", msgCreateTime);           //$NON-NLS-1$ -- Time in milliseconds
		}catch(Exception e){
			logger.warn("Problem creating JMS Text Message: " + e);//$NON-NLS-1$
			cleanUpOnJMSException();
			throw e;
		}

		return message;
	}

	/**
	 * Sends a text message to the destination resolved for the message. If not initialized, initialize is called.
	 * The message is sent with the delivery mode, priority and time-to-live set up for the producer.
	 * On failure, all JMS objects are closed and the exception is rethrown.
	 *
	 * @param textMsg  The text message to send.
	 */
	public  void sendTextMessage(TextMessage  textMsg) throws Exception {
		boolean sent = false;
		try {
			if(!initialized){
				// initialize is called inside the try block, so a failed initialize runs cleanup a
				// second time. This is harmless because cleanup nulls each reference it closes.
				initialize(props);
			}

			if(logger.isDebugEnabled()) {
				logger.debug("Request to send message. Sending message to " + destType + ", " //$NON-NLS-1$ //$NON-NLS-2$
						                + "content length: " + textMsg.getText().length() + ", " //$NON-NLS-1$ //$NON-NLS-2$
                                        + "destination name='" + _destName + "', " //$NON-NLS-1$ //$NON-NLS-2$
										+ "destination name (physical)='" + _destNamePhysical + "', " //$NON-NLS-1$ //$NON-NLS-2$
                                        + "type=" + destType + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                        + "deliveryMode=" + deliveryMode + " (" + deliveryMode_val + "), "//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                        + "priority=" + priority + ", " //$NON-NLS-1$ //$NON-NLS-2$
                                        + "timeToLive=" + timeToLive); //$NON-NLS-1$

				if(logger.isTraceEnabled()) logger.trace("Message content: " + textMsg.getText()); //$NON-NLS-1$
			}

			// The producer is chosen by the destination name resolved from the GG_CATALOG,
			// GG_SCHEMA, GG_TABLE and GG_OPTYPE properties on this message.
			getProducer(textMsg).send(textMsg, deliveryMode_val, priority, timeToLive);

			sent = true;
		} catch (Exception jmse) {
			logger.warn("Problem sending JMS Text Message: " + jmse, jmse);//$NON-NLS-1$
			cleanUpOnJMSException();
			throw jmse;
		}

		assert sent : "if no exception thrown, message was sent"; //$NON-NLS-1$
		if(!sent) throw new Exception("Could not send JMS TextMessage to destination='" + getDestName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Sends the text as one TextMessage and commits it (when local transactions are enabled).
	 */
	@Override
	public void sendText(String text){
		try {
			sendTextMessage(getTextMessage(text));
			commit();
		} catch (Exception e) {
			throw new GGException("Unable to send JMS text message to '" + getDestName() + "': " + e, e);
		}
	}

	private String getDestName(){
		// Used for log and error messages only. The logical name is preferred here, while
		// resolution prefers the physical name.
		return _destName != null ? _destName : _destNamePhysical;
	}

	/**
	 * Creates a MapMessage. If not initialized, initialize is called.
	 * On failure, all JMS objects are closed and the exception is rethrown.
	 *
	 * @see javax.jms.Session#createMapMessage()
	 */
	public MapMessage getMapMessage() throws Exception {
		MapMessage msg = null;
		try {
			if(!initialized){
				initialize(props);
			}

			if(logger.isDebugEnabled()) logger.debug("Create MapMessage, " + destType + ": " + getDestName()); //$NON-NLS-1$ //$NON-NLS-2$

			msg = _session.createMapMessage();
		}catch (Exception e) {
			logger.warn("Problem creating JMS MapMessage: " + e.getLocalizedMessage(), e);//$NON-NLS-1$
			cleanUpOnJMSException();
			throw e;
		}
		return msg;
	}


	/**
	 * Sends a map message to the destination resolved for the message. If not initialized, initialize is called.
	 * The message is sent with the delivery mode, priority and time-to-live set up for the producer.
	 * On failure, all JMS objects are closed and the exception is rethrown.
	 *
	 * @param message
	 *            a map message
	 */
	public  void sendMapMessage(final MapMessage message) throws Exception {
		boolean sent = false;
		try {
			if(!initialized){
				initialize(props);
			}

			if(logger.isDebugEnabled()) {
				logger.debug("Request to send MapMessage. Sending message to " + destType + ", " //$NON-NLS-1$ //$NON-NLS-2$
                        + "destination name='" + _destName + "', " //$NON-NLS-1$ //$NON-NLS-2$
		                + " (physical? '" + _destNamePhysical + "'), " //$NON-NLS-1$ //$NON-NLS-2$
                        + "type=" + destType + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + "deliveryMode=" + deliveryMode + " (" + deliveryMode_val + ")"//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        + "priority=" + priority + ", " //$NON-NLS-1$ //$NON-NLS-2$
                        + "timeToLive=" + timeToLive); //$NON-NLS-1$

				if(logger.isTraceEnabled()) logger.trace("MapMessage content: " + message); //$NON-NLS-1$
			}

			// Same producer selection as for text messages, using the map message's GG_*
			// properties.
			getProducer(message).send(message, deliveryMode_val, priority, timeToLive);

			sent = true;
		}catch (Exception e) {
			logger.warn("Problem sending JMS Text Message: " + e, e);//$NON-NLS-1$
			cleanUpOnJMSException();
			throw e;
		}

		assert sent : "if no exception thrown, message was sent"; //$NON-NLS-1$
		if(!sent) throw new Exception("Could not send JMS text message."); //$NON-NLS-1$
	}


	/**
	 * If local transactions are enabled, commit the current local transaction on a queue or topic. If local transactions are not enabled, this
	 * operation is ignored and no exception is thrown.
	 */
	 public void commit() throws JMSException {
		 // With local transactions off, the session is not transacted, so commit is a no-op rather
		 // than an error.
		 if(!useLocalTx) {
			 if(logger.isDebugEnabled()) logger.debug("local transactions not enabled, ignoring commit"); //$NON-NLS-1$
			 return;
		 }
		 try {
			_session.commit();
		} catch (JMSException ex) {
			logger.warn("Unable to commit JMS transaction on " + destType + " : " + getDestName() + ".", ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw ex;
		}
	}

	/**
	 * If local transactions are enabled, rollback the current local transaction on a queue or topic. If local transactions are not enabled, this operation is
	 * ignored and no exception is thrown.
	 */
	public void rollback() throws JMSException{
		// Same rule as commit: with local transactions off, nothing is rolled back and nothing is
		// thrown.
		if(!useLocalTx){
			if(logger.isDebugEnabled()) logger.debug("Local transactions not enabled, ignoring rollback on " + destType //$NON-NLS-1$
					+ " \"" + getDestName() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		try {
			if(logger.isDebugEnabled()) logger.debug("Rolling back jms local transaction on " +  destType //$NON-NLS-1$
					+ " \"" + getDestName() + "\", session: " + _session); //$NON-NLS-1$ //$NON-NLS-2$
			_session.rollback();
		} catch (JMSException ex) {
			// The failure is logged only at debug level. The exception is still rethrown to the
			// caller.
			if(logger.isDebugEnabled()) {
				logger.debug("Unable to rollback JMS transaction on " + destType + " : " //$NON-NLS-1$ //$NON-NLS-2$
						+ getDestName() + ". " + ex.getLocalizedMessage()); //$NON-NLS-1$
			}
			throw ex;
		}
	}

	public void destroy(){
		if(logger.isInfoEnabled()) {
			// Statistics are logged before cleanup because cleanup clears _producers.
			logStats();
		}
		cleanUpOnJMSException();
	}

	private Producer getProducer(Message msg) throws Exception {

		final String catalogName = msg.getStringProperty("GG_CATALOG"); //$NON-NLS-1$
		final String tableName = msg.getStringProperty("GG_TABLE"); //$NON-NLS-1$
		final String schemaName = msg.getStringProperty("GG_SCHEMA"); //$NON-NLS-1$
		final String opType = msg.getStringProperty("GG_OPTYPE"); //$NON-NLS-1$

		// A physical name, when set, is the mask. Otherwise the logical destination name is used.
		final String destName = this.getDestinationName(catalogName, schemaName, tableName, opType, _destNamePhysical == null ? _destName : _destNamePhysical);
		// Producers are cached by resolved name, so two masks that resolve to the same name share
		// one producer.
		Producer producer = _producers.get(destName);

		if (producer != null) {
			return producer;
		}else {

			Destination dest;
			// JNDI lookup happens only when a context exists and no physical name is set. In every
			// other case the destination is created through the session from the resolved name.
			if(_iniCtx != null && _destNamePhysical == null){
				// look up the destination through JNDI
				dest = (Destination) _iniCtx.lookup(destName);
			}
			// create the destination directly through the session
			else if(_destNamePhysical != null){
				logger.info("Creating physical destination (not JNDI lookup) (" + destType + ") " + destName);
				dest = destType.isQueue() ? _session.createQueue(destName) : _session.createTopic(destName);
			}
			else{
				logger.info("Lookup JNDI destination (" + destType + "): " + destName);
				dest = destType.isQueue() ? _session.createQueue(destName) : _session.createTopic(destName);
			}

			logger.info("Created '" + destType + "', for name '" + destName + "', class: '" + dest.getClass().getName() + "' " + (
					dest instanceof Queue  ? "(type queue)" :
						dest instanceof Topic  ? "(type topic)"            :
							"(neither queue, nor topic)"));
			MessageProducer mp = _session.createProducer(dest);
			setProducerProperties(mp, destName);

			// Any destination that is not a Queue is labelled "Topic" in logs and stats.
			producer = new Producer(destName, dest instanceof Queue ? "Queue" : "Topic", mp);
			_producers.put(destName, producer);

		}

		return producer;
	}

	/**
	* Returns actual destination name. If dynamic naming is set, the returned name is constructed from a mask, and other parameters. Otherwise just returns mask.
	*/
	private String getDestinationName(String catalogName, String schemaName, String tableName, String opType, String mask) {
		if(isDynamicNaming) {
			// cache key for this catalog, schema, table and operation type
			final String key = catalogName + OBJ_DELIM + schemaName + OBJ_DELIM + tableName + OBJ_DELIM + opType;
			String destName = _destinationNames.get(key);
			if(destName != null) {
				// we have already constructed this dest name
				return destName;
			}

			// Tokens are replaced as literal text, not as patterns. For example, mask
			// "GG.${schemaName}.${tableName}" with schema "HR" and table "EMP" gives "GG.HR.EMP".
			destName = mask.replace(PROP_SUB_CATALOG, (catalogName == null ? "null" : catalogName)).
			replace(PROP_SUB_SCHEMA, (schemaName == null ? "null" : schemaName)).
			replace(PROP_SUB_TABLE, (tableName == null ? "null" : tableName)).
			replace(PROP_SUB_OPTYPE, (opType == null ? "null" : opType));

			// Entries are added once per distinct catalog/schema/table/op-type combination and are
			// never removed, including by cleanUpOnJMSException.
			_destinationNames.put(key, destName);
			return destName;
		}
		return mask;
	}

	private boolean isDynamic(String mask) {
		// A mask containing any one of the four tokens enables substitution for all four.
		if(mask.contains(PROP_SUB_CATALOG) ||
				mask.contains(PROP_SUB_TABLE) ||
				mask.contains(PROP_SUB_SCHEMA) ||
				mask.contains(PROP_SUB_OPTYPE))
			return true;
		return false;
	}

    /**
     * Assumes initialize has already been called. Reads the producer's default delivery mode, priority and time-to-live, then
     * overrides them with the PROP_PERSIST, PROP_PRIORITY and PROP_TIMETOLIVE properties where set.
     *
     * @param    producer (javax.jms.MessageProducer)
     *
	 * @param name The destination name. This method is called when a producer is created for a destination. It is only used for informational purposes (e.g. logging messages)
     *
     */
    private void setProducerProperties(final MessageProducer producer, final String name){
    	final String deliveryModeStr = getProp(PROP_PERSIST);
    	final String  priorityStr     = getProp(PROP_PRIORITY);
    	final String  timeToLiveStr   = getProp(PROP_TIMETOLIVE);

        int old_deliveryMode = -1;
        String  old_priority = "(unset)";       //$NON-NLS-1$
        String  old_timeToLive = "(unset)";     //$NON-NLS-1$

        // Failing to read the defaults is only logged. The fields then keep whatever values the
        // previous producer left.
        try{
	        old_deliveryMode = producer.getDeliveryMode();
			// deliveryMode, priority and timeToLive are instance fields shared by all producers.
			// Each new producer resets them from its own defaults and the properties, and every
			// later send on any producer uses the values left here.
			deliveryMode = MsgDeliveryMode.getOption(old_deliveryMode); // save the default value
			timeToLive = producer.getTimeToLive();
			priority   = producer.getPriority();
			old_priority = "" + priority;
			old_timeToLive = "" + timeToLive;

			logger.info("Default delivery mode on producer '" + name + "' is (value=" + old_deliveryMode + "): " + deliveryMode); // $NON-NLS-1$ //$NON-NLS-2$
			logger.info("Default priority on producer '" + name + "' is (value): " + priority); //$NON-NLS-1$ //$NON-NLS-2$
			logger.info("Default time-To-Live on producer '" + name + "' is (value): " + timeToLive);
		} catch (Exception ignore) {
			logger.warn("Unable to get default message producer settings for '" + name + ". " + ignore.getLocalizedMessage(), ignore);
		}

		// The property overrides the producer default only when it parses as a boolean. Otherwise
		// the default read above is kept.
		if(BooleanOption.isValid(deliveryModeStr)) {
			deliveryMode  = BooleanOption.find(deliveryModeStr).isTrue() ? MsgDeliveryMode.PERSISTENT : MsgDeliveryMode.NON_PERSISTENT;
			logger.info("Setting delivery mode on producer: " + deliveryMode); //$NON-NLS-1$
		}

		// always reset val from MsgDeliveryMode, when deliveryMode changes
		deliveryMode_val = deliveryMode.getValue();

		if(priorityStr != null){
			// A non-numeric value throws NumberFormatException out of getProducer. The send then
			// fails and all JMS objects are closed.
			priority = Integer.parseInt(priorityStr);
			logger.info("Setting priority on producer[" + name + "]: " + priority + " (was: " + old_priority + ")");//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		}

		if(timeToLiveStr != null){
			logger.debug("Setting time-to-live on producer, parsing string: '" + timeToLiveStr + "'");//$NON-NLS-1$//$NON-NLS-2$
			// The value is in milliseconds. In JMS, 0 means the message never expires.
			timeToLive = Long.parseLong(timeToLiveStr);
			logger.info("Setting time-to-live on producer[" + name + "]: " + timeToLive + " (was: " + old_timeToLive + ")");//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private void logStats(){
		final StringBuilder sb = new StringBuilder();
		sb.append("\n=================================").append(" Sender Statistics ").append("=================================\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		Set<String> keys = _producers.keySet();
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext()){
			final String key = iter.next();
			sb.append(_producers.get(key).getStats());
		}

		sb.append("=====================================================================================\n"); //$NON-NLS-1$
		logger.info(sb.toString());
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
			sb.append(super.toString()).append(": ").append(destType).append(", dest='").append(getDestName()).append("', ")//$NON-NLS-1$ //$NON-NLS-2$
			  .append("deliveryMode=").append(deliveryMode).append(" (").append(deliveryMode_val).append(")")//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			  .append("priority=").append(priority).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
			  .append("ttl=").append(timeToLive); //$NON-NLS-1$
		return sb.toString();
	}

	// Message producer with send statistics
	class Producer{
		private String name;
		private MessageProducer messageProducer;
		private String type;

		// Stats
		private long sendCount = 0;
		private long sendTime = 0;
		private long workTime = 0;

		public Producer(String name, String type, MessageProducer producer){
			this.name = name;
			this.type = type;
			this.messageProducer = producer;
		}

		public void send(Message msg, int deliveryMode_val, int priority, long timeToLive) throws JMSException{
			// workTime holds the start time in nanoseconds. sendTime accumulates nanoseconds and
			// counts only successful sends.
			workTime = System.nanoTime();
			messageProducer.send(msg, deliveryMode_val, priority, timeToLive);
			sendTime += (System.nanoTime() - workTime);
			sendCount++;
		}

		public String getStats(){
			StringBuilder sb = new StringBuilder();
			// Zero sends give an average of 0 instead of a division by zero. For example,
			// 5,000,000,000 ns over 1,000 sends reports 5,000 ms in total and 5,000 us on average.
			final long aveSendTime = (sendCount == 0 ? 0 : sendTime/sendCount);
			sb.append("  Producer(").append(type).append(") ").append(name).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			sb.append("    Sends: ............... ").append(String.format("%,d", sendCount)).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sb.append("    Send Time: ........... ").append(String.format("%,d", sendTime/(1000*1000))).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sb.append("    Ave Send Time: ....... ").append(String.format("%,d", aveSendTime/1000)).append("us\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return sb.toString();
		}
	}
}
