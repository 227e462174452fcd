// Stand-in for the host framework's class of the same name (not the real one): how often and how far apart an
// action is tried.
package oracle.goldengate.util.retry;

public class RetryPolicy {
  private final int maxAttempts;
  private final long delayMs;

  public RetryPolicy(int maxAttempts, long delayMs) {
    this.maxAttempts = maxAttempts;
    this.delayMs = delayMs;
  }

  public int getMaxAttempts() {
    return maxAttempts;
  }

  public long getDelayMs() {
    return delayMs;
  }

  @Override
  public String toString() {
    return "RetryPolicy [maxAttempts=" + maxAttempts + ", delayMs=" + delayMs + "]";
  }
}
