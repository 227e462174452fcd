package oracle.goldengate.messaging.id;

import java.util.concurrent.atomic.AtomicLong;

import oracle.goldengate.datasource.MsgId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**<p>Returns the next ID from a shared counter seeded with <code>System.nanoTime()</code>.</p>
 */
public class TimeMsgId implements MsgId {

  /**
   * IDs are unique within one JVM run and increase with each ID made. The seed comes from nanoTime,
   * so values are not comparable across runs.
   */
  private final static Logger logger = LoggerFactory.getLogger(TimeMsgId.class);

  private static final AtomicLong nextID = new AtomicLong(System.nanoTime());


  // Drawn once, when the ID is made, so getID and toString of one object agree.
  private final Long id = nextID.incrementAndGet();

  public TimeMsgId() {
  }

  @Override
  public Object getID() {
    return id;
  }

  @Override
  public String toString() {
    return getID().toString();
  }

}
