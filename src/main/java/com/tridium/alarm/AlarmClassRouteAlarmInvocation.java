/*
 * Wraps an alarm-class action as a queued invocation whose identity includes the alarm record's
 * UUID, and reports its outcome as a future. make picks the concrete class from the alarm
 * service's coalesce setting. run performs the routing and records any failure in throwable.
 * isFinished, success and getException read the finished flag and throwable that run or coalesce
 * set, and success throws until finished is set.
 */
package com.tridium.alarm;

import java.util.Optional;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.util.ICoalesceable;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Invocation that routes an alarm record through an alarm class.
 */
public class AlarmClassRouteAlarmInvocation
  extends Invocation implements IFuture
{
  public AlarmClassRouteAlarmInvocation(BAlarmClass instance, BAlarmRecord argument, Context cx)
  {
    this(instance, BAlarmClass.routeAlarm, argument, cx);
  }

  public AlarmClassRouteAlarmInvocation(BComponent instance, Action action, BAlarmRecord argument, Context cx)
  {
    super(instance, action, argument, cx);

    // include uuid in hashCode/equals
    if (argument != null) hashCode ^= argument.getUuid().hashCode();
    
    finished = false;
  }
  
  /**
   * Make an Invocation to route this alarm .
   */
  public static AlarmClassRouteAlarmInvocation make(BComponent instance, Action action, BAlarmRecord argument, Context cx)
  {
    // With no alarm service found, the default class is used, just as when coalescing is enabled.
    Optional<BIService> opt = Sys.findService(BAlarmService.TYPE);
    if (opt.isPresent())
    {
      BAlarmService alarmService = (BAlarmService) opt.get();
      // When coalescing is off, a different subclass is returned instead.
      if (alarmService.getCoalesceAlarms())
        return new AlarmClassRouteAlarmInvocation(instance, action, argument, cx);
      else
        return new CoalesceUuidOnlyInvocation(instance, action, argument, cx);
    }
    else
      return new AlarmClassRouteAlarmInvocation(instance, action, argument, cx);
  }

  /**
   * Check equals, includes record UUID.
   */
  public boolean equals(Object object)
  {
    if (object instanceof AlarmClassRouteAlarmInvocation)
    {
      AlarmClassRouteAlarmInvocation o = (AlarmClassRouteAlarmInvocation)object;
      // Two invocations for the same component and action are unequal when their records carry
      // different UUIDs.
      if (argument != null)
        return (instance == o.instance) && (action == o.action) && ((BAlarmRecord)argument).getUuid().equals(((BAlarmRecord)o.argument).getUuid());
      else
        return (instance == o.instance) && (action == o.action);
    }
    return false;
  }
  
  /**
   * Coalesce.
   */
  public ICoalesceable coalesce(ICoalesceable c)
  {
    // Being replaced by c counts as finishing; throwable stays null, so success() then reports
    // true.
    finished = true;
    return c;
  }
  
  /**
   * Run the alarm.
   */
  public void run()
    throws BajaRuntimeException
  {
    try
    {
      // The routeAlarm action goes straight to doRouteAlarm with the record; any other action uses
      // the generic Invocation run.
      if (action != BAlarmClass.routeAlarm) super.run();
      else ((BAlarmClass)instance).doRouteAlarm((BAlarmRecord)argument);
    }
    catch (Throwable e)
    {
      // Every failure is logged, kept for getException, and rethrown as a BajaRuntimeException,
      // with checked exceptions and Errors wrapped.
      BAlarmService.logger.log(Level.SEVERE, "AlarmClass " + instance.getName() + " failed to route alarm", e);
      if (e instanceof BajaRuntimeException)
      {
        // For a runtime wrapper, its cause, when present, is kept rather than the wrapper itself.
        this.throwable = (e.getCause() != null) ? e.getCause() : e;
        throw (BajaRuntimeException) e;
      }
      else
      {
        this.throwable = e;
        throw new BajaRuntimeException(e);
      }
    }
    finally
    {
      // Set on failure too, so callers polling isFinished see completion either way.
      finished = true;
    }
  }

  ////////////////////////////////////////////////////////////////
  // IFuture
  ////////////////////////////////////////////////////////////////   

  /**
  * Is this invocation finished?
  */
  public boolean isFinished()
  {
    return finished;
  }
  
  /**
  * Did the future finish successfully?
  * @throws Exception if unfinished.
  */
  public boolean success()
    throws Exception
  {
    if (!finished) throw new Exception("Invocation not finished");
    return throwable == null;
  }

  /**
  * Get error exception if finished with failure, or null.
  */
  public Exception getException()
  {
    if (throwable == null) return null;
    // Errors and other non-Exception throwables are wrapped so they fit the Exception return type.
    if (!(throwable instanceof Exception)) return new Exception(throwable);
    return (Exception)throwable;
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////   

  protected Throwable throwable = null;
  protected boolean finished = false;
}
