// Stand-in for the host framework's class of the same name (not the real one): forced crash points for testing
// recovery. All stay off unless the system property oracle.goldengate.util.timebomb names one crash point's number.
package oracle.goldengate.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeBombTester {
  private static final Logger logger = LoggerFactory.getLogger(TimeBombTester.class);
  public static final String ARMED_PROPERTY = "oracle.goldengate.util.timebomb";
  private final String warning;
  private final int armed = Integer.getInteger(ARMED_PROPERTY, 0);

  public TimeBombTester(String warning) {
    this.warning = warning;
  }

  public boolean isReadyToCrash(int point) {
    boolean crash = armed == point;
    if (crash) {
      logger.warn(warning + " (crash point #" + point + ")");
    }
    return crash;
  }

  public static class TimeBombException extends RuntimeException {
    public TimeBombException(String msg) {
      super(msg);
    }
  }
}
