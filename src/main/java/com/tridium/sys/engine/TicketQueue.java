/*
 * Runs clock tickets on a polled schedule. check, called repeatedly, runs scan only once nextScan
 * has passed. It then sets the next scan from the smallest sleep any ticket asked for, clamped to
 * minScan and maxScan. enqueue may run on other threads: it appends under lock and zeroes nextScan
 * so the next check scans at once. scan detaches the whole list under lock, processes it outside
 * the lock, and puts back the tickets still alive.
 */
package com.tridium.sys.engine;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Clock;

public class TicketQueue
{
  public TicketQueue(int minScan, int maxScan)
  {
    this.minScan = minScan;
    this.maxScan = maxScan;
  }

  public void check()
  {
    long t1 = Clock.ticks();
    if (nextScan >= t1) return;
    long sleep = scan();
    long t2 = Clock.ticks();

    // Clamping example with bounds 10 and 1000: a scan that kept no tickets returns
    // Long.MAX_VALUE, so the next scan comes 1000 ticks later. A ticket asking for 2 still waits
    // 10.
    if (sleep < minScan) sleep = minScan;
    if (sleep > maxScan) sleep = maxScan;
    nextScan = t1 + sleep;

    totalTicksInsideScan += (t2-t1);
    scanCount++;
  }

  public void enqueue(NClockTicket ticket)
  {
    synchronized(lock)
    {
      if (tail == null)
      {
        head = tail = ticket;
      }
      else
      {
        tail.next = ticket;
        tail = ticket;
      }
      size++;
      if (size > peak) peak = size;
      nextScan = 0;
    }
  }

  private long scan()
  {
    // copy list to local scope
    NClockTicket ticket;
    synchronized(lock)
    {
      ticket = head;
      head = tail = null;
      size = 0;
    }

    NClockTicket aliveHead = null;
    NClockTicket aliveTail = null;
    long sleep = Long.MAX_VALUE;
    long curTicks = Clock.ticks();
    long curMillis = Clock.millis();
    int size = 0;

    while (ticket != null)
    {
      // process current ticket - return value
      // is the number of ticks that tick needs
      // to sleep before its next occurrence
      NClockTicket next = ticket.next;
      // The ticket is unlinked before processing so a dropped ticket holds no reference into the
      // list and a kept one can be relinked onto the alive chain.
      ticket.next = null;
      // A return of Long.MIN_VALUE means the ticket is finished; it is dropped simply by not being
      // relinked.
      long ticketSleep = ticket.process(curTicks, curMillis);
      if (ticketSleep != Long.MIN_VALUE)
      {
        sleep = Math.min(sleep, ticketSleep);
        if (aliveTail == null)
        {
          aliveHead = aliveTail = ticket;
        }
        else
        {
          aliveTail.next = ticket;
          aliveTail = ticket;
        }
        size++;
      }
      ticket = next;
    }

    synchronized(lock)
    {
      if (aliveHead != null)
      {
        // Tickets enqueued while the scan ran without the lock now sit in head. The survivors go
        // in front of them, keeping their order, and the new ones follow.
        if (head == null)
        {
          head = aliveHead;
          tail = aliveTail;
        }
        else
        {
          aliveTail.next = head;
          head = aliveHead;
        }
        this.size += size;
        if (this.size > peak) peak = this.size;
      }
    }
    return sleep;
  }

  public void writeSummary(SpyWriter out, String href)
    throws Exception
  {
    long ticks = Clock.ticks();

    String nextScanStr = (nextScan < ticks) ? "next cycle" : EngineManager.timeStr(nextScan - ticks);
    out.prop("scanCount", scanCount+"");
    out.prop("totalTicksInsideScan", EngineManager.timeStr(totalTicksInsideScan));
    out.prop("<a href='"+out.href(href)+"'>Queue</a>", size + " (Peak "+peak+")");
    out.prop("nextScan", nextScanStr);
    out.prop("scanBounds", minScan+"ms - "+maxScan+"ms");
  }

  final Object lock = new Object();
  public int minScan;
  public int maxScan;
  int scanCount;
  long totalTicksInsideScan;
  int size, peak;
  NClockTicket head, tail;
  long nextScan;

}
