// Stand-in for the AQ JMS client's class of the same name (not the real one): the database queue behind it can't
// be had here, so it hands on to ActiveMQ's connection factory for the broker URL it is given. The properties are
// not used.
package oracle.jms;

import java.util.Properties;

import javax.jms.ConnectionFactory;

import oracle.goldengate.util.Util;

public final class AQjmsFactory {
  private AQjmsFactory() {}

  public static ConnectionFactory getConnectionFactory(String url, Properties props) {
    return (ConnectionFactory) Util.newInstance("org.apache.activemq.ActiveMQConnectionFactory",
        new Object[] {url}, new Class<?>[] {String.class});
  }
}
