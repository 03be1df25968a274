package com.tridium.util;

import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BVector;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Action that can be retried.
 *
 */
public abstract class BRetryableAction
  extends BVector
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Slot for the {@code status} property. */
  public static final Property status = newProperty(3, BStatus.ok, null);

  /** Get the {@code status} property. */
  public BStatus getStatus() { return (BStatus)get(status); }

  /** Set the {@code status} property. */
  public void setStatus(BStatus v) { set(status, v, null); }

  /** Slot for the {@code faultCause} property. */
  public static final Property faultCause = newProperty(3, "", BFacets.make("fieldWidth", 55));

  /** Get the {@code faultCause} property. */
  public String getFaultCause() { return getString(faultCause); }

  /** Set the {@code faultCause} property. */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  /** Slot for the {@code delay} property. */
  public static final Property delay = newProperty(0, BRelTime.makeSeconds(30), BFacets.make("min", BRelTime.DEFAULT));

  /** Get the {@code delay} property. */
  public BRelTime getDelay() { return (BRelTime)get(delay); }

  /** Set the {@code delay} property. */
  public void setDelay(BRelTime v) { set(delay, v, null); }

  /** Slot for the {@code retryInterval} property. */
  public static final Property retryInterval = newProperty(0, BRelTime.makeMinutes(5), BFacets.make("min", BRelTime.makeSeconds(15)));

  /** Get the {@code retryInterval} property. */
  public BRelTime getRetryInterval() { return (BRelTime)get(retryInterval); }

  /** Set the {@code retryInterval} property. */
  public void setRetryInterval(BRelTime v) { set(retryInterval, v, null); }

  /** Slot for the {@code lastSuccess} property. */
  public static final Property lastSuccess = newProperty(1, BAbsTime.NULL, BFacets.make("showSeconds", true));

  /** Get the {@code lastSuccess} property. */
  public BAbsTime getLastSuccess() { return (BAbsTime)get(lastSuccess); }

  /** Set the {@code lastSuccess} property. */
  public void setLastSuccess(BAbsTime v) { set(lastSuccess, v, null); }

  /** Slot for the {@code lastAttempt} property. */
  public static final Property lastAttempt = newProperty(1, BAbsTime.NULL, BFacets.make("showSeconds", true));

  /** Get the {@code lastAttempt} property. */
  public BAbsTime getLastAttempt() { return (BAbsTime)get(lastAttempt); }

  /** Set the {@code lastAttempt} property. */
  public void setLastAttempt(BAbsTime v) { set(lastAttempt, v, null); }

  /** Slot for the {@code nextExecuteTime} property. */
  public static final Property nextExecuteTime = newProperty(1, BAbsTime.NULL, BFacets.make("showSeconds", true));

  /** Get the {@code nextExecuteTime} property. */
  public BAbsTime getNextExecuteTime() { return (BAbsTime)get(nextExecuteTime); }

  /** Set the {@code nextExecuteTime} property. */
  public void setNextExecuteTime(BAbsTime v) { set(nextExecuteTime, v, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /** Slot for the {@code schedule} action. */
  public static final Action schedule = newAction(0, null);

  /** Invoke the {@code schedule} action. */
  public void schedule() { invoke(schedule, null, null); }

  /** Slot for the {@code execute} action. */
  public static final Action execute = newAction(16, null);

  /** Invoke the {@code execute} action. */
  public void execute() { invoke(execute, null, null); }

  /** Slot for the {@code cancel} action. */
  public static final Action cancel = newAction(0, null);

  /** Invoke the {@code cancel} action. */
  public void cancel() { invoke(cancel, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /** Type for this class. */
  public static final Type TYPE = Sys.loadType(BRetryableAction.class);

  /** Handle station started by scheduling an execution if retries are required. */
  @Override
  public void stationStarted() throws Exception
  {
    super.stationStarted();

    // The ticket field starts expired, so after a restart doSchedule schedules a new execution
    // even when nextExecuteTime is already set.
    if (isRetryCondition()) schedule();
  }

  public final void doSchedule()
  {
    BAbsTime time = Clock.time();
    BAbsTime nextExecute = getNextExecuteTime();

    // A live ticket is left alone, so repeated schedule calls do not push a pending execution
    // later. An expired ticket means a stored nextExecuteTime is replaced with now plus delay.
    if (nextExecute.isNull() || ticket.isExpired())
    {
      cancelTicket();

      // With the default 30 second delay, scheduling at 12:00:00 runs at 12:00:30.
      BAbsTime when = time.add(getDelay());
      ticket        = Clock.schedule(this, when, execute, null);
      setNextExecuteTime(when);
    }
  }

  public final void doExecute()
  {
    try
    {
      setLastAttempt(Clock.time());

      // A manual execute cancels any pending scheduled or retry execution before running.
      cancelTicket();

      // call the execution method implement by a derived class
      doExecution();

      // This is reached only when doExecution returns normally. Any Exception goes to configFail
      // and a retry.
      configSuccess();
    }
    catch (Exception x)
    {
      configFail(x);
    }
  }

  /** Override this to perform the execution of the action. */
  protected abstract void doExecution() throws Exception;

  public final void doCancel()
  {
    stopRetrying();
    canceled();
  }

  /** Optional method that can be overridden to handle cancellation of the action. */
  protected void canceled()
  {
    // empty
  }

  /** Record a successful execution of the action. */
  protected final void configSuccess()
  {
    setStatus(BStatus.ok);
    setFaultCause("");
    setNextExecuteTime(BAbsTime.NULL);
    setLastSuccess(Clock.time());
  }

  private void configFail(Exception x)
  {
    // An exception without a message gets a generic fault cause, and its stack trace is printed
    // because the cause text alone says nothing.
    String msg = x.getMessage();
    if (msg == null ) 
    {
      msg = "Execution failed.";
      x.printStackTrace();
    }

    setStatus(BStatus.fault);
    setFaultCause(msg);
    scheduleRetry();
  }

  /**
   * Optional method that can be overridden to handle scheduling new attempts
   * if the action fails.
   */
  protected void scheduleRetry()
  {
    cancelTicket();

    // With the default 5 minute retryInterval, a failure at 12:00:00 retries at 12:05:00.
    BAbsTime when = Clock.time().add(getRetryInterval());
    ticket        = Clock.schedule(this, when, execute, null);
    setNextExecuteTime(when);
  }

  protected final void stopRetrying()
  {
    // The ticket is cancelled first so no queued execution fires after retrying stops. Status,
    // fault cause and the pending time are then reset.
    cancelTicket();
    setStatus(BStatus.ok);
    setFaultCause("");
    setNextExecuteTime(BAbsTime.NULL);
  }

  protected final void cancelTicket()
  {
    // The ticket is reset to the shared expired ticket so the field is never null and doSchedule
    // treats it as expired.
    ticket.cancel();
    ticket = Clock.expiredTicket;
  }

  /**
   * Determine whether or not retries are required on station startup.
   *
   * Returns true if an execution is pending or the last attempt
   * came after the last success.
   */
  public final boolean isRetryCondition()
  {
    // This is true when an execution is pending, or when the latest attempt came after the latest
    // success, meaning it failed.
    return !getNextExecuteTime().isNull() || getLastAttempt().isAfter(getLastSuccess());
  }

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  private Clock.Ticket ticket = Clock.expiredTicket;
}
