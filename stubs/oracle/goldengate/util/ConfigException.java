// Stand-in for the host framework's class of the same name (not the real one): an unchecked error in the configuration.
package oracle.goldengate.util;

public class ConfigException extends GGException {
  public ConfigException(String msg) {
    super(msg);
  }

  public ConfigException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
