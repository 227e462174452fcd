// Stand-in for the host framework's class of the same name (not the real one): a data source's settings, read
// from a properties file (a file, or a class path resource of that name).
package oracle.goldengate.datasource;

import java.io.Reader;
import java.util.Properties;

import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Util;

public class DataSourceConfig extends DsConfiguration {

  public DataSourceConfig() {
    super(new Properties());
  }

  public DataSourceConfig(String fileName) {
    super(load(fileName));
  }

  private static Properties load(String fileName) {
    Properties p = new Properties();
    try (Reader r = Util.loadResourceAsReader(fileName, null)) {
      p.load(r);
    } catch (Exception e) {
      throw new ConfigException("Unable to read settings file '" + fileName + "': " + e, e);
    }
    return p;
  }

  public boolean getBoolProperty(PropertyOption.Prop p) {
    return Boolean.parseBoolean(getProperty(p));
  }

  /** Milliseconds to wait for a message: 0 waits for ever, a negative value not at all. */
  public long getMsgReceiveTimeout() {
    String v = getProperty(PropertyOption.Prop.JMS_RECEIVE_TIMEOUT);
    try {
      return Long.parseLong(v);
    } catch (NumberFormatException e) {
      throw new ConfigException(PropertyOption.Prop.JMS_RECEIVE_TIMEOUT + ": not a number: '" + v + "'", e);
    }
  }
}
