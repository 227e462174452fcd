// Stand-in for the host framework's class of the same name (not the real one): runs action() until it succeeds or
// the policy's attempts are used up; the last failure is then thrown.
package oracle.goldengate.util.retry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RetryAction {
  private static final Logger logger = LoggerFactory.getLogger(RetryAction.class);
  private final RetryPolicy policy;
  private int attempts = 0;

  public RetryAction(RetryPolicy policy) {
    this.policy = policy;
  }

  protected abstract boolean action() throws Exception;

  public boolean execute() throws Exception {
    while (true) {
      attempts++;
      try {
        if (action()) {
          return true;
        }
        if (attempts >= policy.getMaxAttempts()) {
          return false;
        }
      } catch (Exception e) {
        if (attempts >= policy.getMaxAttempts()) {
          throw e;
        }
        logger.warn("attempt " + attempts + " failed, retrying in " + policy.getDelayMs() + " ms: " + e);
      }
      Thread.sleep(policy.getDelayMs());
    }
  }

  public int getAttemptCount() {
    return attempts;
  }
}
