// Stand-in for the host framework's class of the same name (not the real one): the settings handed to data
// sources, targets and handlers.
package oracle.goldengate.datasource;

import java.util.Properties;

import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.ConfigException;

public class DsConfiguration {
  private final Properties properties;

  public DsConfiguration(Properties properties) {
    this.properties = properties;
  }

  public Properties getProperties() {
    return properties;
  }

  /** The trimmed value of the setting, or its default when unset or blank. */
  public String getProperty(PropertyOption.Prop p) {
    String v = properties.getProperty(p.getKey());
    return v == null || v.trim().isEmpty() ? p.getDefault() : v.trim();
  }

  public boolean isNopMode() {
    return Boolean.parseBoolean(getProperty(PropertyOption.Prop.NOP_MODE));
  }

  public PropertyOption.MsgIdType getMsgIdType() {
    String v = getProperty(PropertyOption.Prop.JMS_MESSAGE_ID);
    try {
      return PropertyOption.getOption(v, PropertyOption.MsgIdType.values());
    } catch (ConfigException e) {
      throw new ConfigException(PropertyOption.Prop.JMS_MESSAGE_ID + ": " + e.getMessage(), e);
    }
  }

  /** The header key for the header id type, or the factory class name for the custom one. */
  public String getMsgIdHeaderKey() {
    return getProperty(PropertyOption.Prop.JMS_MESSAGE_ID_HEADER);
  }
}
