// Stand-in for the host framework's class of the same name (not the real one): the names, defaults and allowed
// values of the settings the capture data source and the handlers read.
package oracle.goldengate.datasource.conf;

import java.util.Arrays;

import javax.jms.DeliveryMode;
import javax.jms.Session;

import oracle.goldengate.datasource.MsgIdFactory;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Util;

public final class PropertyOption {
  private PropertyOption() {}

  /** The enum constant named s, ignoring case; a ConfigException naming s and the allowed values otherwise. */
  public static <E extends Enum<E>> E getOption(String s, E[] values) {
    for (E e : values) {
      if (e.name().equalsIgnoreCase(s == null ? "" : s.trim())) {
        return e;
      }
    }
    throw new ConfigException("Invalid value '" + s + "'; valid values: " + Arrays.toString(values));
  }

  /** The capture data source's settings: property name and default. */
  public enum Prop {
    JMS_CONNECTION_FACTORY_NAME("gg.jms.connectionFactory", "ConnectionFactory"),
    JMS_DESTINATION("gg.jms.destination", null),
    JMS_USER("gg.jms.user", null),
    JMS_PASSWORD("gg.jms.password", null),
    JMS_DURABLE("gg.jms.durable", "false"),
    JMS_SESSION_MODE("gg.jms.sessionMode", null),
    JMS_QUEUE_OR_TOPIC("gg.jms.queueOrTopic", "queue"),
    JMS_PERSISTENT("gg.jms.persistent", "true"),
    JMS_PRIORITY("gg.jms.priority", "4"),
    JMS_TIME_TO_LIVE("gg.jms.timeToLive", "0"),
    JMS_RETRY_TIMES("gg.jms.retryTimes", "3"),
    JMS_RETRY_INIT_DELAY("gg.jms.retryInitDelay", "1000"),
    JMS_RETRY_EXP_DELAY("gg.jms.retryExpDelay", "2"),
    JMS_USE_JNDI("gg.jms.useJndi", "true"),
    JMS_URL("gg.jms.url", null),
    JMS_CONNECTION_FACTORY_CLASS("gg.jms.connectionFactoryClass", null),
    JMS_LOCAL_TX("gg.jms.localTx", "true"),
    JMS_PREFETCH("gg.jms.prefetch", "false"),
    JMS_RECEIVE_TIMEOUT("gg.jms.receiveTimeout", "1000"),
    JMS_MESSAGE_ID("gg.jms.id", "id"),
    JMS_MESSAGE_ID_HEADER("gg.jms.idHeader", "GG_ID"),
    NOP_MODE("gg.nop", "false");

    private final String key;
    private final String defaultValue;

    Prop(String key, String defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public String getKey() {
      return key;
    }

    public String getDefault() {
      return defaultValue;
    }

    @Override
    public String toString() {
      return key;
    }
  }

  /** Session acknowledge modes, by short name, by JMS constant name, or by their int value. */
  public enum MsgSessionMode {
    transacted(Session.SESSION_TRANSACTED, "SESSION_TRANSACTED"),
    auto(Session.AUTO_ACKNOWLEDGE, "AUTO_ACKNOWLEDGE"),
    client(Session.CLIENT_ACKNOWLEDGE, "CLIENT_ACKNOWLEDGE"),
    dupsok(Session.DUPS_OK_ACKNOWLEDGE, "DUPS_OK_ACKNOWLEDGE");

    private final int value;
    private final String jmsName;

    MsgSessionMode(int value, String jmsName) {
      this.value = value;
      this.jmsName = jmsName;
    }

    public int getValue() {
      return value;
    }

    public static MsgSessionMode getOption(int v) {
      for (MsgSessionMode m : values()) {
        if (m.value == v) {
          return m;
        }
      }
      throw new ConfigException("Invalid session mode: " + v + "; valid values: " + Arrays.toString(values()));
    }

    public static MsgSessionMode getOption(String s) {
      String t = s == null ? "" : s.trim();
      for (MsgSessionMode m : values()) {
        if (m.name().equalsIgnoreCase(t) || m.jmsName.equalsIgnoreCase(t) || Integer.toString(m.value).equals(t)) {
          return m;
        }
      }
      throw new ConfigException("Invalid session mode: '" + s + "'; valid values: " + Arrays.toString(values()));
    }
  }

  public enum MsgQueueOrTopic {
    queue, topic;

    public boolean isQueue() {
      return this == queue;
    }

    /** An unset value means queue. */
    public static boolean isQueue(String s) {
      return s == null || getOption(s, values()).isQueue();
    }
  }

  public enum MsgDeliveryMode {
    PERSISTENT(DeliveryMode.PERSISTENT), NON_PERSISTENT(DeliveryMode.NON_PERSISTENT);

    private final int value;

    MsgDeliveryMode(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    public static MsgDeliveryMode getOption(int v) {
      return v == DeliveryMode.PERSISTENT ? PERSISTENT : NON_PERSISTENT;
    }
  }

  public enum BooleanOption {
    TRUE, FALSE;

    public boolean isTrue() {
      return this == TRUE;
    }

    public static boolean isValid(String s) {
      return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s);
    }

    public static BooleanOption find(String s) {
      return getOption(s, values());
    }
  }

  /** How each message's id is made: the factories of oracle.goldengate.messaging.id, by setting. */
  public enum MsgIdType {
    header("JmsMsgIdFactory$HeaderMsgIdFactory"),
    gg("JmsMsgIdFactory$GGHeaderMsgIdFactory"),
    time("JmsMsgIdFactory$TimeMsgIdFactory"),
    value("JmsMsgIdFactory$ValueMsgIdFactory"),
    activemq("JmsMsgIdFactory$ActiveMqMsgIdFactory"),
    wmq("JmsMsgIdFactory$WebSphereMqMsgIdFactory"),
    id("JmsMsgIdFactory"),
    cid("JmsMsgIdFactory"),
    tstamp("JmsMsgIdFactory"),
    custom(null);

    private static final String PKG = "oracle.goldengate.messaging.id.";
    private final String factoryClass;

    MsgIdType(String factoryClass) {
      this.factoryClass = factoryClass;
    }

    /** The factory for this type; the JMS header types pass their own name to it. */
    @SuppressWarnings("unchecked")
    public <T> MsgIdFactory<T> getFactory() {
      if (factoryClass == null) {
        throw new ConfigException("Message id type '" + this + "' needs a factory class name");
      }
      return factoryClass.indexOf('$') < 0 ? getFactory(name())
          : (MsgIdFactory<T>) Util.newInstance(PKG + factoryClass);
    }

    /** The factory for this type, created with the given header key. */
    @SuppressWarnings("unchecked")
    public <T> MsgIdFactory<T> getFactory(String key) {
      return (MsgIdFactory<T>) Util.newInstance(PKG + factoryClass, new Object[] {key}, new Class<?>[] {String.class});
    }
  }
}
