// Stand-in for the host framework's class of the same name (not the real one): creates a handler from the host's
// handler properties.
package oracle.goldengate.datasource;

import java.util.Map;
import java.util.Properties;

public abstract class HandlerFactory {
  protected final Properties handlerProps = new Properties();

  public void setHandlerProperties(Map<?, ?> props) {
    handlerProps.putAll(props);
  }

  public abstract DataSourceListener instantiateHandler();
}
