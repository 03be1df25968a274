/*
 * Holds one scheduled action call on a component and the time of its next run. process fires the
 * action once that time is reached, moves the time on by period or cancels a one-shot ticket, and
 * returns how long until the next run. nextUpdate is in wall-clock millis when positive and in
 * negated Clock.ticks when negative; cancel clears every field, which isExpired and the getters
 * test.
 */
package com.tridium.sys.engine;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.ExpiredTicketException;

/**
  * NClockTicket is a scheduled action invocation on a component.
  */
public final class NClockTicket
  implements Clock.Ticket
{

  public NClockTicket(BComponent component, Action action, BValue arg)
  {
    this.component = component;
    this.action  = action;
    this.arg = arg;
  }

//////////////////////////////////////////////////////////////////
// Clock.Ticket
//////////////////////////////////////////////////////////////////

  public final void cancel()
  {
    nextUpdate = 0L;
    period = -1L;
    component = null;
    action = null;
    arg = null;
  }

  public final boolean isExpired()
  {
    return component == null;
  }

  public final BComponent getComponent()
  {
    if (isExpired()) throw new ExpiredTicketException();
    return component;
  }

  public final Action getAction()
  {
    if (isExpired()) throw new ExpiredTicketException();
    return action;
  }

  public final BValue getActionArgument()
  {
    if (isExpired()) throw new ExpiredTicketException();
    return arg;
  }

  public String toString()
  {
    if (isExpired()) return "Ticket: expired";
    BFacets facets = BFacets.make("showMilliseconds", BBoolean.TRUE);
    return "Ticket nextUpdate=" + BAbsTime.make(Clock.millis() + millisLeft()).toString(facets) + " period=" + period;
  }

//////////////////////////////////////////////////////////////////
// Internals
//////////////////////////////////////////////////////////////////

  public final long millisLeft()
  {
    // Same encoding as process: a negative nextUpdate is a tick deadline, otherwise a wall-clock
    // one.
    if (nextUpdate<0L)
      return -nextUpdate - Clock.ticks();
    else
      return nextUpdate - Clock.millis();
  }

  /**
   * Fields are copied to locals because a one-shot ticket is cancelled before its action runs, and
   * the action itself may cancel the ticket.
   */
  final long process(long curTicks, long curMillis)
  {
    // cache stuff locally
    BComponent component = this.component;
    Action action = this.action;
    BValue arg = this.arg;

    // if cancelled
    if (component == null) return Long.MIN_VALUE;

    // if comp stopped
    if (!component.isRunning()) return Long.MIN_VALUE;

    // a negative nextUpdate is a time in ticks
    if (nextUpdate < 0)
    {
      // Ticks schedule from the current tick: nextUpdate -5000, curTicks 5200 and period 1000 give
      // -6200 and a return of 1000.
      if (curTicks >= -nextUpdate)
      {
        if (period == 0)
          cancel();
        else
          nextUpdate = -(curTicks + period);
        EngineUtil.invoke(component, action, arg, null);
      }
    }
    else
    {
      // Millis schedule from the old due time: nextUpdate 10000, curMillis 10300 and period 1000
      // give 11000 and a return of 700.
      if (curMillis >= nextUpdate)
      {
        if (period == 0)
          cancel();
        else
          nextUpdate += period;
        EngineUtil.invoke(component, action, arg, null);
      }
    }

    // if ticket was cancelled
    if (this.component == null || nextUpdate == 0) return Long.MIN_VALUE;

    if (nextUpdate<0)
      return (-nextUpdate)-curTicks;
    else
      return nextUpdate-curMillis;
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  long nextUpdate;               // next update in millis, or negated ticks
  long period;                   // milliseconds of period
  BComponent component;          // component to invoke
  Action action;                 // action to invoke
  BValue arg;                    // action argument
  NClockTicket next;             // linked list to clock

}
