// Example: the host's part for the JMS data target, and no more. No such host runs here, so this creates the
// target factory over a settings file, saves each committed transaction of a transactions file (see
// Transactions), prints the target's name and status report, and shuts the factory down.
//   java -cp "target/classes:target/lib/*" examples.DataTargetHost SETTINGS.properties TRANSACTIONS.txt
package examples;

import oracle.goldengate.datasource.GGDataTarget;
import oracle.goldengate.messaging.JMSDataSourceConfig;
import oracle.goldengate.messaging.JMSDataTargetFactory;

public class DataTargetHost {
  public static void main(String[] args) throws Exception {
    JMSDataTargetFactory factory = new JMSDataTargetFactory(new JMSDataSourceConfig(args[0]));
    Transactions input = new Transactions(args[1]);
    try {
      GGDataTarget target = factory.getDataTarget();
      for (Transactions.Txn txn : input.txns) {
        if (txn.commit) {
          target.save(txn.build(op -> true));
        }
      }
      System.out.println(target.getName());
      System.out.println(target.getStatusReport());
    } finally {
      factory.shutdown();
    }
  }
}
