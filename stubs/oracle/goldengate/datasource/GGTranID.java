// Stand-in for the host framework's class of the same name (not the real one): a position in the trail, as file
// sequence number and relative byte address.
package oracle.goldengate.datasource;

public class GGTranID {
  private final long seqNo;
  private final long rba;

  public GGTranID(long seqNo, long rba) {
    this.seqNo = seqNo;
    this.rba = rba;
  }

  public long getSeqNo() {
    return seqNo;
  }

  public long getRBA() {
    return rba;
  }

  public String getPosition() {
    return String.format("%010d%010d", seqNo, rba);
  }

  @Override
  public String toString() {
    return getPosition();
  }
}
