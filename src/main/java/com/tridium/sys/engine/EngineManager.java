package com.tridium.sys.engine;

import com.tridium.sys.Nre;
import com.tridium.sys.resource.ResourceReport;
import com.tridium.sys.station.Station;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;

/**
 * EngineManager runs the engine thread: it invokes the actions posted
 * to its ActionQueue and the Clock tickets that are due, and tells the
 * station's components when the wall clock jumps.
 */
public final class EngineManager
{

  public EngineManager()
  {
  }

  /**
   * Start the engine thread; calling it again does nothing.
   */
  public synchronized void start()
  {
    // thread stays set once started, so at most one engine thread runs.
    if (thread != null) return;
    thread = new Thread(Nre.mainThreadGroup, this::run, "Nre:Engine");
    // Daemon, so the engine does not keep the VM alive.
    thread.setDaemon(true);
    thread.start();
    // The spy page appears only once the engine has started.
    Nre.spySysManagers.add("engineManager", new Page());
  }

  /**
   * Queue an action invocation on the engine thread; an action already
   * queued on the component is not queued twice.
   */
  public void enqueue(BComponent component, Action action, BValue arg, Context cx)
  {
    synchronized(lock)
    {
      actions.enqueue(component, action, arg);
      // Wakes the engine if it is waiting, so the action runs without waiting out the sleep.
      lock.notifyAll();
    }
  }

  /**
   * Schedule a ticket: nextUpdate is wall clock millis, or negated
   * ticks; period is 0 for a one shot ticket.
   */
  public Clock.Ticket schedule(BComponent component, long nextUpdate, long period, Action action, BValue arg)
  {
    NClockTicket ticket = new NClockTicket(component, action, arg);
    // Both fields are set before enqueue, so the queue never sees a half-built ticket.
    ticket.nextUpdate = nextUpdate;
    ticket.period = period;
    tickets.enqueue(ticket);
    // The lock is taken only to wake the engine so it recomputes its sleep; the ticket queue has
    // its own lock.
    synchronized(lock) { lock.notifyAll(); }
    return ticket;
  }

  /**
   * Add the engine figures to a resource report.
   */
  public void reportResources(ResourceReport r)
  {
    r.put("engine.queue.actions", actions.size() + " (Peak " + actions.peak() + ")");
    r.put("engine.queue.timers", tickets.size + " (Peak " + tickets.peak + ")");
    r.put("engine.scan.count", String.valueOf(cycles));
  }

  /**
   * Format a span of ticks (milliseconds).
   */
  public static String timeStr(long ticks)
  {
    return BRelTime.toString(ticks);
  }

////////////////////////////////////////////////////////////////
// Engine thread
////////////////////////////////////////////////////////////////

  private void run()
  {
    // Wall clock minus ticks. It stays constant while both advance together, so a change means the
    // wall clock was set.
    long offset = Clock.millis() - Clock.ticks();
    while (true)
    {
      try
      {
        tickets.check();

        ActionQueue.Entry entry;
        // Entries are taken under the lock and invoked outside it, so enqueue is not blocked while
        // actions run.
        synchronized(lock) { entry = actions.reset(); }
        for (; entry != null; entry = entry.next)
          EngineUtil.doInvoke(entry.component, entry.action, entry.arg, null);

        long newOffset = Clock.millis() - Clock.ticks();
        // Only a shift over 2000 ms counts; setting the clock forward 1 minute tells every
        // component +60000 ms. offset keeps its old value for smaller shifts, so small drift adds
        // up until it passes the threshold.
        if (Math.abs(newOffset - offset) > CLOCK_JUMP)
        {
          // Without a station, offset is still updated below, so the jump is not reported later.
          if (Station.station != null) clockChanged(Station.station, BRelTime.make(newOffset - offset));
          offset = newOffset;
        }
        // Interfaces are checked at most every 5000 ticks, and only once the manager exists.
        if (Clock.ticks() - netCheckTicks > NET_CHECK_PERIOD && Nre.getNetworkInterfaceManager() != null)
        {
          Nre.getNetworkInterfaceManager().checkNetworkInterfaces();
          netCheckTicks = Clock.ticks();
        }
        cycles++;

        synchronized(lock)
        {
          // Sleep only when no action is pending; otherwise the next cycle starts at once.
          if (actions.size() == 0)
          {
            // Wait until the next ticket is due, capped at maxScan. A ticket due in 300 ticks with
            // a larger maxScan gives a 300 tick wait.
            long sleep = Math.min(tickets.nextScan - Clock.ticks(), tickets.maxScan);
            // Zero or less means a ticket is due now. wait(0) would block until notified, so it is
            // skipped.
            if (sleep > 0) lock.wait(sleep);
          }
        }
      }
      catch (Throwable e)
      {
        // Any failure is logged and the loop goes on, so one bad action or ticket does not stop
        // the engine.
        log.log(Level.SEVERE, "Engine cycle failed", e);
      }
    }
  }

  /**
   * Depth first: each component is told before its children.
   */
  private static void clockChanged(BComponent c, BRelTime shift)
  {
    EngineUtil.clockChanged(c, shift);
    for (BComponent kid : c.getChildComponents()) clockChanged(kid, shift);
  }

  class Page extends SpyDir
  {
    Page() { add("tickets", new TicketsPage()); }

    public void write(SpyWriter out)
      throws Exception
    {
      out.startProps("EngineManager");
      out.prop("engineCycles", String.valueOf(cycles));
      out.prop("actionQueue", actions.size() + " (Peak " + actions.peak() + ")");
      tickets.writeSummary(out, "tickets");
      out.endProps();
    }
  }

  /** The clock tickets in the queue, the summary's "tickets" link. */
  class TicketsPage extends Spy
  {
    public void write(SpyWriter out)
    {
      out.startTable(true).trTitle("Clock Tickets", 3);
      // The list is walked under its own lock, so tickets cannot be added or removed while it is
      // written.
      synchronized (tickets.lock)
      {
        for (NClockTicket t = tickets.head; t != null; t = t.next)
          out.tr(t.component == null ? "" : t.component.toDisplayPathString(null), t.action == null ? "" : t.action.getName(), t);
      }
      out.endTable();
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Logger log = Logger.getLogger("sys.engine");

  /**
   * Threshold for a wall clock jump, in milliseconds.
   */
  private static final long CLOCK_JUMP = 2000L;
  private static final long NET_CHECK_PERIOD = 5000L;

  private final Object lock = new Object();
  private final ActionQueue actions = new ActionQueue();
  private final TicketQueue tickets = new TicketQueue(10, 1000);
  /**
   * volatile, because the engine thread writes it while spy pages and reports read it on other
   * threads.
   */
  private volatile long cycles;
  /**
   * Only the engine thread reads and writes this. Starting at 0 makes the first check wait until
   * ticks pass 5000.
   */
  private long netCheckTicks;
  private Thread thread;
}
