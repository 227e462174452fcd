// Stand-in for the host framework's class of the same name (not the real one): the formatted chunks of output a
// formatter wrote for one operation.
package oracle.goldengate.format;

import java.util.ArrayList;
import java.util.List;

public class NgFormattedData {
  private final List<byte[]> chunks = new ArrayList<>();

  public void add(byte[] chunk) {
    chunks.add(chunk);
  }

  public int size() {
    return chunks.size();
  }

  public byte[] getBytes(int i) {
    return chunks.get(i);
  }
}
