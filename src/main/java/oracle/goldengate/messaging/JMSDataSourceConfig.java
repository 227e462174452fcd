package oracle.goldengate.messaging;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed accessors over the data source properties for JMS settings.
 */
public class JMSDataSourceConfig extends DataSourceConfig {
	private static final Logger logger = LoggerFactory.getLogger(JMSDataSourceConfig.class);
	
	private InitialContext initialContext;
	public JMSDataSourceConfig() {}
	public JMSDataSourceConfig(String configFileName) {
		super(configFileName);
	}

	/**
	 * Get cached JNDI initial context for lookups of JMS related objects (e.g.,
	 * connection factory, destination).
	 * 
	 * @return Initial context for JNDI lookups
	 */
	public InitialContext getInitialContext() {
		// Built once from the configuration properties and cached. If construction fails, the
		// field stays null, so the next call tries again.
		if (initialContext == null) {
			try {
				initialContext = new InitialContext(getProperties());
			} catch (NamingException e) {
				String msg = "Problem initializing InitialContext: " 
					+ e.getLocalizedMessage();
				logger.warn(msg);
				throw new ConfigException(msg, e );
			}
		}
		return initialContext;
	}
	

	/**
	 * JMS destination type and id.
	 * 
	 * @return JMS destination
	 */
	public String getDestination() {
		return getProperty(PropertyOption.Prop.JMS_DESTINATION);
	}
	
	
	/**
	 * User for JMS connection
	 * 
	 * @return JMS user
	 */
	public String getUser() {
		return getProperty(PropertyOption.Prop.JMS_USER);
	}
	
	/**
	 * Password for JMS connection
	 * 
	 * @return JMS password
	 */
	public String getPassword() {
		return getProperty(PropertyOption.Prop.JMS_PASSWORD);
	}
	
	
	/**
	 * Set as a subscriber durability for JMS (true, false)
	 * 
	 * @return durability of JMS subscriber
	 */
	public String getDurable() {
		return getProperty(PropertyOption.Prop.JMS_DURABLE);
	}

	
	/**
	 * A missing property gives "client". Any value that is not an exact enum constant name makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	public String getSessionMode() {
		// Only used for acknowledgement when not using transactions.
		String value = getProperty(PropertyOption.Prop.JMS_SESSION_MODE);
		logger.debug("getting session mode (str) from property file: " + value);
		String mode = (null == value ? PropertyOption.MsgSessionMode.client.toString() : PropertyOption.MsgSessionMode.valueOf(value).toString() );
		if (logger.isDebugEnabled()) {
			logger.debug("sessionMode (given: " + value + ") set to: " + mode);
		}
		return mode;
	}

	public int getSessionModeVal() {
		// Only used for acknowledgement when not using transactions.
		String value = getProperty(PropertyOption.Prop.JMS_SESSION_MODE);
		logger.debug("getting session mode (int) from property file: " + value);
		// A missing property is treated as "client", as in getSessionMode, but the lookup goes
		// through getOption rather than valueOf.
		PropertyOption.MsgSessionMode ackMode = PropertyOption.MsgSessionMode.getOption( value == null ? "client" : value );
		int modeInt = ackMode.getValue();
		if (logger.isDebugEnabled()) {
			logger.debug("sessionMode value=" + modeInt + " (str="
					+ value + ", enum="
					+ ackMode + ")");
		}
		return modeInt;
	}

	public boolean isQueue() {
		String value = getProperty(PropertyOption.Prop.JMS_QUEUE_OR_TOPIC);
		return PropertyOption.MsgQueueOrTopic.isQueue(value);
	}

	
	public boolean isPersistent() {
		String value = getProperty(PropertyOption.Prop.JMS_PERSISTENT);
		// A missing value, or anything other than "true" in any case, gives false.
		return Boolean.parseBoolean(value);
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the property is missing or not a whole
	 * number. The same holds for the integer getters below.
	 */
	public int getPriority() {
		String value = getProperty(PropertyOption.Prop.JMS_PRIORITY);
		return Integer.parseInt(value);
	}
	
	public int getTimeToLive() {
		String value = getProperty(PropertyOption.Prop.JMS_TIME_TO_LIVE);
		return Integer.parseInt(value);
	}
	
	public int getRetryTimes() {
		String value = getProperty(PropertyOption.Prop.JMS_RETRY_TIMES);
		return Integer.parseInt(value);
	}
	
	public int getRetryInitDelay() {
		String value = getProperty(PropertyOption.Prop.JMS_RETRY_INIT_DELAY);
		return Integer.parseInt(value);
	}
	
	public int getRetryExpDelay() {
		String value = getProperty(PropertyOption.Prop.JMS_RETRY_EXP_DELAY);
		return Integer.parseInt(value);
	}
	
	/**
	 * Name of the connection factory (eg. "weblogic.jms.ConnectionFactory")
	 */
	public String getConnectionFactoryName() {
		return getProperty(PropertyOption.Prop.JMS_CONNECTION_FACTORY_NAME);
	}
	
	/**
	 * True if JNDI is used to lookup the connection factory (false by default)
	 */
	public boolean getUseJndi() {
		// A missing property gives false.
		String value = getProperty(PropertyOption.Prop.JMS_USE_JNDI);
		return Boolean.parseBoolean(value);
	}
	
	/**
	 * URL for creating a new Connection Factory
	 */
	public String getURL() {
		return getProperty(PropertyOption.Prop.JMS_URL);
	}
	
	/**
	 * Name of class for custom implementation of connection factory
	 */
	public String getConnectionFactoryClass() {
		return getProperty(PropertyOption.Prop.JMS_CONNECTION_FACTORY_CLASS);
	}

	
}
