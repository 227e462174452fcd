// Example: the capture process's part on the JNI path, and no more. No such process runs here, so this starts
// VamMain with the given context arguments, takes each waiting message through the callback, prints its id, text
// and JMSMessageID property, acknowledges it, and shuts down once no message comes within the receive timeout.
package examples;

import oracle.goldengate.messaging.Msg;
import oracle.goldengate.messaging.VamCallbackJNI;
import oracle.goldengate.messaging.VamMain;

public class CaptureProcess {
  public static void main(String[] args) {
    VamMain.main(args);
    VamCallbackJNI vam = VamMain.getCallback();
    for (Msg m = vam.getRecord(); m != null; m = vam.getRecord()) {
      System.out.println("id=" + m.getID() + " text=" + m.getText() + " JMSMessageID=" + m.getProperty("JMSMessageID"));
      vam.acknowledge();
    }
    vam.close();
    VamMain.shutdown();
  }
}
