// Stand-in for the host framework's class of the same name (not the real one): a user token of an operation.
package oracle.goldengate.datasource;

public class DsToken {
  private final String key;
  private final String value;

  public DsToken(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
