package oracle.goldengate.messaging.id;

import java.util.concurrent.atomic.AtomicLong;

import oracle.goldengate.datasource.MsgId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**<p>Returns the next ID from a shared counter seeded with <code>System.nanoTime()</code>.</p>
 */
public class TimeMsgId implements MsgId {

  /**
   * IDs are unique within one JVM run and increase with each call. The seed comes from nanoTime,
   * so values are not comparable across runs.
   */
  private final static Logger logger = LoggerFactory.getLogger(TimeMsgId.class);

  private static final AtomicLong nextID = new AtomicLong(System.nanoTime());


  public TimeMsgId() {
  }

  @Override
  public Object getID() {
    // Each call advances the counter, so toString and getID on the same object return different
    // values.
    return new Long(nextID.incrementAndGet());
  }

  @Override
  public String toString() {
    return getID().toString();
  }

}
