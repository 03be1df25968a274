/*
 * Keeps components subscribed for a limited time. lease subscribes through a subscriber that takes
 * no events, passing a LeaseContext that holds the deadline, and the subscriber's subscribed
 * callback records or extends the component's entry in map. A daemon thread wakes every five
 * seconds, removes entries whose deadline has passed and unsubscribes those components.
 * SummaryPage shows the current entries on a spy page once postInit has registered it.
 */
package com.tridium.sys.engine;

import com.tridium.sys.Nre;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.SortUtil;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;

/**
  * LeaseManager manages timed subscriptions on components.
  */
public class LeaseManager
{

  /**
   * Starts the expiry thread as soon as the manager is built.
   */
  public LeaseManager()
  {
    new LeaseThread().start();
  }

  /**
   * Returns the deadline in Clock.ticks units, or -1 when the component holds no lease.
   */
  public long getLeaseExpiration(BComponent c)
  {
    Entry entry = map.get(c);
    if (entry == null) return -1;
    return entry.expiration;
  }

  public void lease(BComponent c, int depth, long millis)
  {
    subscriber.subscribe(c, depth, new LeaseContext(millis));
  }

  public void lease(BComponent[] c, int depth, long millis)
  {
    subscriber.subscribe(c, depth, new LeaseContext(millis));
  }

  /**
   * A renewal never shortens a lease: with an entry expiring at 61000 ticks, a new 10000 ms lease
   * taken at 30000 gives 40000, and the entry keeps 61000.
   */
  void checkLease(BComponent c, LeaseContext cx)
  {
    synchronized(map)
    {
      Entry entry = map.get(c);
      if (entry == null)
      {
        entry = new Entry();
        entry.component = c;
        entry.expiration = cx.expiration;
        map.put(c, entry);
        if (log.isLoggable(Level.FINE))
          log.fine("Lease new: " + c.toPathString() + " " + cx.millis + "ms");
      }
      else
      {
        entry.expiration = Math.max(entry.expiration, cx.expiration);
        if (log.isLoggable(Level.FINE))
          log.fine("Lease renew: " + c.toPathString() + " " + cx.millis + "ms");
      }
    }
  }

  public void postInit()
  {
    Nre.spySysManagers.add("leaseManager", new SummaryPage());
  }

  public class SummaryPage extends SpyDir
  {

    public void write(SpyWriter out)
      throws Exception
    {
      Entry[] entries = map.values().toArray(new Entry[map.size()]);
      String[] keys = new String[entries.length];
      for(int i = 0; i < keys.length; i++)
        keys[i] = "" + entries[i].component.getNavOrd();
      SortUtil.sort(keys, entries);

      out.startTable(true);
      out.trTitle("Lease Manager", 3);
      out.w("<tr>").th("Component").th("Type").th("Time Left").w("</tr>");
      for(int i = 0; i < entries.length; i++)
      {
        Entry entry = entries[i];
        BComponent c = entry.component;
        // Time left can be negative for an entry that has expired but has not yet been swept by
        // the thread.
        String exp = "" + (entry.expiration - Clock.ticks()) + "ms";
        out.tr(keys[i], c.getType(), exp);
      }
      out.endTable();
    }

  }

  class LeaseThread extends Thread
  {
    public LeaseThread()
    {
      super(Nre.mainThreadGroup, "Nre:Lease");
      setDaemon(true);
    }

    /**
     * Expired entries are gathered and removed under the map lock, but unsubscribe is called after
     * the lock is released; a failed unsubscribe is logged and the rest still run. Any other
     * failure is logged and the loop goes on.
     */
    public void run()
    {
      final ArrayList<BComponent> toUnsub = new ArrayList<>();
      while (true)
      {
        try
        {
          Thread.sleep(5000);
          toUnsub.clear();

          // find all the expired entries
          long now = Clock.ticks();
          synchronized(map)
          {
            Entry[] entries = map.values().toArray(new Entry[map.size()]);
            for(int i = 0; i < entries.length; i++)
            {
              Entry entry = entries[i];
              if (entry.expiration < now)
              {
                toUnsub.add(entry.component);
                map.remove(entry.component);
                if (log.isLoggable(Level.FINE))
                  log.fine("Expired: " + entry.component.toPathString());
              }
            }
          }

          // unsubscribe all the expired components
          for(int i = 0; i < toUnsub.size(); i++)
          {
            BComponent c = toUnsub.get(i);
            try
            {
              subscriber.unsubscribe(c);
            }
            catch(Throwable e)
            {
              log.severe("Cannot unsubscribe: " + c);
            }
          }
        }
        catch(Throwable e)
        {
          log.log(Level.SEVERE, "Error in run", e);
        }
      }
    }
  }

  static class LeaseContext extends BasicContext
  {
    LeaseContext(long millis)
    {
      this.millis = millis;
      // The deadline is fixed in ticks when the context is built, so a 60000 ms lease made at tick
      // 1000 expires after tick 61000.
      this.expiration = Clock.ticks() + millis;
    }
    long millis;
    long expiration;
  }

  static class Entry
  {
    BComponent component;
    long expiration;
  }

  class LeaseSubscriber extends Subscriber
  {
    /**
     * The subscriber only serves to hold subscriptions; it takes no component events.
     */
    public boolean doesHandleEvent(int componentEventId) { return false; }

    public void event(BComponentEvent event) {}

    public void subscribed(BComponent c, Context cx)
    {
      checkLease(c, (LeaseContext)cx);
    }
  }

  static final Logger log = Logger.getLogger("sys.lease");
  HashMap<BComponent, Entry> map = new HashMap<>();
  public final Subscriber subscriber = new LeaseSubscriber();

}
