package javax.baja.sys;

import com.tridium.sys.Nre;

/**
 * Clock gives the time and schedules actions on components: a ticket
 * invokes the action on the engine thread when it is due.
 */
public final class Clock
{

  /**
   * Milliseconds on a monotonic clock that starts at 1 when this class
   * loads; unaffected by changes of the wall clock.
   */
  public static long ticks()
  {
    // Counting from START_NANOS plus 1 means ticks is never 0. Reading 2.5 ms after load gives 3.
    return (System.nanoTime() - START_NANOS) / 1000000L + 1;
  }

  /**
   * Milliseconds of wall clock time since the epoch.
   */
  public static long millis()
  {
    return System.currentTimeMillis();
  }

  /**
   * The current time.
   */
  public static BAbsTime time()
  {
    return BAbsTime.make(millis());
  }

  /**
   * Invoke the action once, after the delay.
   */
  public static Ticket schedule(BComponent component, BRelTime delay, Action action, BValue arg)
  {
    // A relative deadline is passed as negated ticks. At tick 1000 with a 500 ms delay, the value
    // is -1500.
    return Nre.getEngineManager().schedule(component, -(ticks() + delay.getMillis()), 0L, action, arg);
  }

  /**
   * Invoke the action once, at the time.
   */
  public static Ticket schedule(BComponent component, BAbsTime time, Action action, BValue arg)
  {
    // Clamped to at least 1, so an absolute time stays positive, apart from the negated tick
    // deadlines.
    return Nre.getEngineManager().schedule(component, Math.max(1L, time.getMillis()), 0L, action, arg);
  }

  /**
   * Invoke the action every period, the first time one period from now.
   */
  public static Ticket schedulePeriodically(BComponent component, BRelTime period, Action action, BValue arg)
  {
    // A zero or negative period becomes 1 ms.
    long p = Math.max(1L, period.getMillis());
    return Nre.getEngineManager().schedule(component, -(ticks() + p), p, action, arg);
  }

  /**
   * A Ticket is a scheduled invocation that can be cancelled.
   */
  public interface Ticket
  {
    /**
     * Cancel the invocation; the ticket becomes expired.
     */
    public void cancel();

    /**
     * Is the ticket cancelled or done.
     */
    public boolean isExpired();
  }

  /**
   * A ticket that is always expired, to start ticket fields with.
   */
  public static final Ticket expiredTicket = new Ticket()
  {
    // Cancelling an already expired ticket does nothing.
    public void cancel() {}
    public boolean isExpired() { return true; }
    public String toString() { return "Ticket: expired"; }
  };

  /**
   * Captured once at class load. ticks counts from here.
   */
  private static final long START_NANOS = System.nanoTime();

  private Clock() {}
}
