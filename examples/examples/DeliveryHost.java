// Example: the delivery host's part for the handlers, and no more. No such host runs here, so this loads each
// handler named by a "gg.handler.NAME.type" line of a properties file (the type is the handler factory class),
// hands the factory and the handler's setters the other gg.handler.NAME.* lines (mode and format first), uses the
// whole file as the configuration, feeds the handler the transactions of a transactions file (see Transactions),
// leaving out operations a table filter refuses, then destroys it and prints its status report.
//   java -cp "target/classes:target/lib/*" examples.DeliveryHost HANDLER.properties TRANSACTIONS.txt
package examples;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.HandlerFactory;
import oracle.goldengate.datasource.filter.TableFilter;
import oracle.goldengate.util.Util;

import org.springframework.beans.SimpleTypeConverter;

public class DeliveryHost {

  public static void main(String[] args) throws Exception {
    Properties file = new Properties();
    try (Reader r = new FileReader(args[0])) {
      file.load(r);
    }
    Transactions input = new Transactions(args[1]);
    List<AbstractHandler> handlers = new ArrayList<>();
    for (String key : new TreeSet<>(file.stringPropertyNames())) {
      if (key.startsWith("gg.handler.") && key.endsWith(".type")) {
        handlers.add(load(file, key.substring(11, key.length() - 5)));
      }
    }
    DsConfiguration conf = new DsConfiguration(file);
    for (AbstractHandler h : handlers) {
      h.init(conf, input.meta);
    }
    try {
      for (Transactions.Txn txn : input.txns) {
        for (AbstractHandler h : handlers) {
          deliver(h, txn.build(op -> accepted(h, op)), txn.commit);
        }
      }
    } finally {
      for (AbstractHandler h : handlers) {
        h.destroy();
        System.out.println(h.reportStatus());
      }
    }
  }

  static AbstractHandler load(Properties file, String name) throws Exception {
    String prefix = "gg.handler." + name + ".";
    TreeMap<String, String> props = new TreeMap<>();
    for (String key : file.stringPropertyNames()) {
      if (key.startsWith(prefix) && !key.equals(prefix + "type")) {
        props.put(key.substring(prefix.length()), file.getProperty(key).trim());
      }
    }
    HandlerFactory factory = (HandlerFactory) Util.newInstance(file.getProperty(prefix + "type").trim());
    factory.setHandlerProperties(props);
    AbstractHandler h = (AbstractHandler) factory.instantiateHandler();
    h.setName(name);
    for (String first : new String[] {"mode", "format"}) {
      if (props.containsKey(first)) {
        set(h, first, props.remove(first));
      }
    }
    for (String p : props.keySet()) {
      set(h, p, props.get(p));
    }
    return h;
  }

  /** Calls the handler's setter for the property, converting the text to the setter's type. */
  static void set(Object handler, String property, String value) throws Exception {
    for (Method m : handler.getClass().getMethods()) {
      if (m.getName().equalsIgnoreCase("set" + property) && m.getParameterCount() == 1) {
        try {
          m.invoke(handler, new SimpleTypeConverter().convertIfNecessary(value, m.getParameterTypes()[0]));
        } catch (InvocationTargetException e) {
          throw (Exception) e.getCause();
        }
        return;
      }
    }
    throw new IllegalArgumentException(handler.getClass().getSimpleName() + " has no property '" + property + "'");
  }

  static boolean accepted(AbstractHandler h, DsOperation op) {
    for (TableFilter f : h.getFilters()) {
      if (!f.accept(op.getTableName().getOriginalName())) {
        return false;
      }
    }
    return true;
  }

  static void deliver(DataSourceListener h, DsTransaction tx, boolean commit) {
    DsEvent e = new DsEvent(tx);
    h.groupStart(tx.getTranID(), 0);
    check(h.transactionBegin(e, tx), tx);
    for (DsOperation op : tx) {
      check(h.operationAdded(e, tx, op), op);
    }
    if (commit) {
      check(h.transactionCommit(e, tx), tx);
      h.groupEnd(tx.getTranID(), 0);
      if (h.groupPrepare(tx.getTranID()) != 0) {
        throw new IllegalStateException("ABEND: group prepare failed at " + tx.getTranID());
      }
      h.groupCommit(tx.getTranID(), true);
    } else {
      check(h.transactionRollback(e, tx), tx);
      h.groupRollback(tx.getTranID());
    }
  }

  static void check(Status s, Object at) {
    if (s != Status.OK) {
      throw new IllegalStateException("ABEND at " + at);
    }
  }
}
