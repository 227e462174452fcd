// Stand-in for the host framework's class of the same name (not the real one): loads the Spring contexts named by
// "-o CONTEXT" arguments (a file; or, for a name starting with '/' that is no file, a class path resource) and hands
// out the data source of the context's data source factory.
package oracle.goldengate.datasource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.datasource.factory.DataSourceFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

public class DataSourceLauncher {
  private final GenericXmlApplicationContext context;

  public DataSourceLauncher(String[] args) {
    List<String> locations = new ArrayList<>();
    for (String arg : args) {
      if (!"-o".equals(arg)) {
        locations.add(arg.startsWith("/") && !new File(arg).isFile() ? "classpath:" + arg : "file:" + arg);
      }
    }
    context = new GenericXmlApplicationContext(locations.toArray(new String[0]));
  }

  public ApplicationContext getContext() {
    return context;
  }

  private DataSourceFactory getFactory() {
    return context.getBean(DataSourceFactory.class);
  }

  public GGDataSource getDataSource() {
    return getFactory().getDataSource();
  }

  public void shutdown() {
    getFactory().shutdown();
    context.close();
  }
}
