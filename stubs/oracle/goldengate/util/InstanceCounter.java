// Stand-in for the host framework's class of the same name (not the real one): counts the live instances of a class
// and warns when more are alive than expected.
package oracle.goldengate.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceCounter {
  private static final Logger logger = LoggerFactory.getLogger(InstanceCounter.class);
  private final int expected;
  private final Class<?> type;
  private final AtomicInteger count = new AtomicInteger();

  public InstanceCounter(int expected, Class<?> type) {
    this.expected = expected;
    this.type = type;
  }

  public int increment() {
    int n = count.incrementAndGet();
    if (n > expected) {
      logger.warn("more instances than expected: " + this);
    }
    return n;
  }

  public int decrement() {
    return count.decrementAndGet();
  }

  @Override
  public String toString() {
    return type.getSimpleName() + " [instances=" + count.get() + ", expected=" + expected + "]";
  }
}
