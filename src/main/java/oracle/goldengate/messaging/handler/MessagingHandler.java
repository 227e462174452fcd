/*
 * This interface is the contract the handler classes implement: a target to send through, plus a
 * list of life-cycle listeners that can be added one by one or by class name. MsgHelper keeps each
 * JMS setting as a nullable field, so an unset setting can be told apart from a set one.
 * updateProp uses that difference to copy only set values into the sender's properties.
 * MessageTarget is the base for actual sending: a subclass implements send and calls the fire
 * methods around each delivery. Those methods read the handler's current transaction, operation,
 * metadata and configuration to build what each listener is given.
 */
package oracle.goldengate.messaging.handler;

import java.util.ArrayList;
import java.util.Properties;

import javax.jms.Message;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler that delivers messages through JMS, with the settings it keeps in a {@link MsgHelper} and the
 * life-cycle listeners told of each delivery.
 */
public interface MessagingHandler
{
	/**
	 * Called again on each send attempt rather than once, so the implementation may return the
	 * same target or a new one.
	 */
	MessageTarget getTarget();

	ArrayList<GGMessageLifeCycleListener> getLifeCycleListeners();

	void addMessageLifeCycleListener(GGMessageLifeCycleListener listener);

	/**
	 * Blank entries in the list are skipped, and every other entry must name a listener class.
	 */
	void setCustom(String messageLifeCycleListenerList);

	/**
	 * A handler's JMS settings as its setters give them. A setting that was never set stays unset, so the value
	 * in the sender's properties file is kept for it (see {@link #updateProp}).
	 */
	class MsgHelper
	{
		private static final Logger logger = LoggerFactory.getLogger(MsgHelper.class);

		private final AbstractHandler handler;
		/**
		 * Listeners are told in the order they were added; duplicates are not removed.
		 */
		private final ArrayList<GGMessageLifeCycleListener> listeners = new ArrayList<GGMessageLifeCycleListener>();

		/**
		 * Every field is a reference type and starts as null. Null means "not set": the isSet
		 * methods test for it, and updateProp skips it.
		 */
		private String connectionUrl;
		private String connectionFactoryJndiName;
		private Boolean useJndi;
		private String connectionFactoryClass;
		private PropertyOption.MsgQueueOrTopic destinationType;
		private String destination;
		private String physicalDestination;
		private String sessionMode;
		private Integer priority;
		private Long timeToLive;
		private String user;
		private String password;
		private Boolean persistent;

		public MsgHelper(AbstractHandler handler)
		{
			this.handler = handler;
		}

		/**
		 * Writes a set value into the sender's properties; a null value (the setting was not set) leaves the
		 * properties file's value in place.
		 */
		public void updateProp(String key, Object value, Properties props)
		{
			// A value of null writes nothing, so the key keeps whatever the properties file gave
			// it. Any other value is written with toString, for example a Long 5000 becomes
			// "5000".
			if (value != null)
			{
				logger.debug("handler '" + handler.getName() + "': " + key + "=" + value);
				props.setProperty(key, value.toString());
			}
		}

		/** Creates and adds a listener for each class in the comma separated list. */
		public void setCustom(String listenerClassList)
		{
			// Names are trimmed and empty ones skipped. "a.B, ,c.D" adds two listeners. A named
			// class that does not implement GGMessageLifeCycleListener fails the cast with a
			// ClassCastException.
			for (String className : listenerClassList.split(","))
			{
				if (!className.trim().isEmpty())
				{
					addMessageLifeCycleListener((GGMessageLifeCycleListener) Util.newInstance(className.trim()));
				}
			}
		}

		public void addMessageLifeCycleListener(GGMessageLifeCycleListener listener)
		{
			logger.info("handler '" + handler.getName() + "': adding message life-cycle listener " + listener);
			listeners.add(listener);
		}

		public ArrayList<GGMessageLifeCycleListener> getLifeCycleListeners()
		{
			return listeners;
		}

		public void setConnectionUrl(String url) { connectionUrl = url; }
		public String getConnectionUrl() { return connectionUrl; }
		public boolean isSetConnectionUrl() { return connectionUrl != null; }

		public void setConnectionFactoryJndiName(String name) { connectionFactoryJndiName = name; }
		public String getConnectionFactoryJndiName() { return connectionFactoryJndiName; }
		public boolean isSetConnectionFactoryJndiName() { return connectionFactoryJndiName != null; }

		public void setUseJndi(boolean b) { useJndi = b; }
		/**
		 * An unset flag counts as true, so JNDI is used unless it was explicitly set to false.
		 */
		public boolean isUseJndi() { return useJndi == null || useJndi; }
		public boolean isSetUseJndi() { return useJndi != null; }

		public void setConnectionFactoryClass(String c) { connectionFactoryClass = c; }
		public String getConnectionFactoryClass() { return connectionFactoryClass; }
		public boolean isSetConnectionFactoryClass() { return connectionFactoryClass != null; }

		public void setDestinationType(String type)
		{
			try
			{
				// Any failure of valueOf, including a null or unmatched name, is rethrown as a
				// ConfigException that quotes the given value.
				destinationType = PropertyOption.MsgQueueOrTopic.valueOf(type);
			}
			catch (Exception e)
			{
				throw new ConfigException("Destination type must be a 'queue' or 'topic'. The given value was '" + type + "'.", e);
			}
		}
		public PropertyOption.MsgQueueOrTopic getDestinationType() { return destinationType; }
		public boolean isSetDestinationType() { return destinationType != null; }

		public void setDestination(String d) { destination = d; }
		public String getDestination() { return destination; }
		public boolean isSetDestination() { return destination != null; }

		public void setPhysicalDestination(String d) { physicalDestination = d; }
		public String getPhysicalDestination() { return physicalDestination; }
		public boolean isSetPhysicalDestination() { return physicalDestination != null; }

		public void setSessionMode(String mode) { sessionMode = mode; }
		public String getSessionMode() { return sessionMode; }
		public boolean isSetSessionMode() { return sessionMode != null; }

		public void setPriority(int p) { priority = p; }
		/**
		 * An unset priority reads as the JMS default of 4, while isSetPriority still reports
		 * false.
		 */
		public int getPriority() { return priority == null ? Message.DEFAULT_PRIORITY : priority; }
		public boolean isSetPriority() { return priority != null; }

		public void setTimeToLive(String ms)
		{
			try
			{
				// The value is trimmed first, so " 5000 " gives 5000. "5s" fails the parse and
				// becomes a ConfigException; a null value would throw a NullPointerException from
				// trim instead.
				timeToLive = Long.parseLong(ms.trim());
			}
			catch (NumberFormatException e)
			{
				throw new ConfigException("Time to live must be a number of milliseconds, not '" + ms + "'", e);
			}
		}
		/**
		 * An unset value reads as the JMS default of 0, which means the message never expires.
		 */
		public long getTimeToLive() { return timeToLive == null ? Message.DEFAULT_TIME_TO_LIVE : timeToLive; }
		public boolean isSetTimeToLive() { return timeToLive != null; }

		public void setUser(String u) { user = u; }
		public String getUser() { return user; }
		public boolean isSetUser() { return user != null; }

		public void setPassword(String p) { password = p; }
		public String getPassword() { return password; }
		public boolean isSetPassword() { return password != null; }

		public void setPersistent(boolean b) { persistent = b; }
		/**
		 * An unset flag counts as persistent.
		 */
		public boolean isPersistent() { return persistent == null || persistent; }
		public boolean isSetPersistent() { return persistent != null; }
	}

	/**
	 * Where a formatted handler's text goes. {@link #send} delivers one message; the listeners are told before and
	 * after through the fire methods.
	 */
	abstract class MessageTarget
	{
		/**
		 * A FormattedMessageHandler is required rather than any handler, because the fire methods
		 * need its current transaction, current operation, metadata and configuration.
		 */
		private final FormattedMessageHandler handler;

		protected MessageTarget(FormattedMessageHandler handler)
		{
			this.handler = handler;
		}

		/** Delivers one message holding the text; true when it went out. */
		public abstract boolean send(String msg) throws Exception;

		/**
		 * A fresh Tx and Op are built for each listener on each call, from whatever the handler
		 * holds at that moment.
		 */
		protected void fireMessageLifeCycleListnersPreDeliver(GGMessage<?> msg)
		{
			for (GGMessageLifeCycleListener l : handler.getLifeCycleListeners())
				l.preDeliver(msg, tx(), op(), handler.getMetaData());
		}

		protected void fireMessageLifeCycleListnersPostDeliver(GGMessage<?> msg)
		{
			for (GGMessageLifeCycleListener l : handler.getLifeCycleListeners())
				l.postDeliver(msg, tx(), op(), handler.getMetaData());
		}

		private Tx tx()
		{
			return new Tx(handler.getCurrentTx(), handler.getMetaData(), handler.getConfig());
		}

		private Op op()
		{
			// Needs the handler to have a current operation, because its table metadata is read
			// from that operation.
			return new Op(handler.getCurrentOp(), handler.getCurrentOp().getTableMetaData(), handler.getConfig());
		}
	}
}
