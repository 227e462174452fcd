/*
 * Adapts an Oracle AQ JMS connection factory to the plain JMS ConnectionFactory interface: the
 * constructor builds the underlying factory once from a URL and properties, and both
 * createConnection methods delegate to it.
 */
package oracle.goldengate.messaging.aq;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import oracle.goldengate.util.GGException;
import oracle.jms.AQjmsFactory;

/**
 * Wrapper class for the Oracle AQ connection factory.
 */
public class AQConnectionFactory implements ConnectionFactory
{
  private final String url;
  private final Properties props;
  private final ConnectionFactory cf;

  public AQConnectionFactory(String url)
  {
    // Uses an empty property set, so creation failures surface through the two-argument
    // constructor's GGException.
    this(url, new Properties());
  }

  public AQConnectionFactory(String url, Properties p) throws GGException
  {
    this.url = url;
    this.props = p;
    try
    {
      cf = AQjmsFactory.getConnectionFactory(this.url, this.props);
    }
    catch (Exception e)
    {
      // Wraps any exception from the AQ lookup, keeping the URL and cause in the message.
      throw new GGException("Unable to create Oracle AQ connection factory (\"" + this.url + "\"). " + e, e);
    }
    // A null result also counts as failure, so cf is never null after construction.
    if (cf == null)
    {
      throw new GGException("Unable to create Oracle AQ connection factory (\"" + this.url + "\").");
    }
  }

  public Connection createConnection() throws JMSException
  {
    return cf.createConnection();
  }

  public Connection createConnection(String user, String pass) throws JMSException
  {
    // Credentials pass straight to the AQ factory and are not stored here.
    return cf.createConnection(user, pass);
  }

}
