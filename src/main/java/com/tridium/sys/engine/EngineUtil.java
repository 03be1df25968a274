/*
 * Runs engine callbacks on components, links and relations (action invokes, topic fires, link and
 * relation activation, and lifecycle notices) inside try blocks, so any failure is logged to the
 * engine log and never reaches the caller. Lifecycle wrappers first send the framework notice
 * through fw and then call the component's own callback. activateLinks and deactivateLinks walk a
 * component tree recursively, applying the single-link and single-relation wrappers.
 */
package com.tridium.sys.engine;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
  * EngineUtil wraps engine callbacks so that failures are logged
  * instead of propagated.
  */
public final class EngineUtil
{

  /**
   * Goes through the component's public invoke; an ActionInvokeException is logged with its cause
   * rather than the wrapper, so the log shows the action's own error.
   */
  public static final void invoke(BComponent comp, Action action, BValue arg, Context cx)
  {
    try
    {
      comp.invoke(action, arg, cx);
    }
    catch (ActionInvokeException e)
    {
      log.log(Level.SEVERE, "Action failed: " + action, e.getCause());
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Action failed: " + action, e);
    }
  }

  /**
   * Unlike invoke, calls the component's slot map directly through fw(Fw.SLOT_MAP), and logs
   * failures in the same way.
   */
  public static final void doInvoke(BComponent comp, Action action, BValue arg, Context cx)
  {
    try
    {
      ((ComponentSlotMap)comp.fw(Fw.SLOT_MAP)).invoke(action, arg, cx, true);
    }
    catch (ActionInvokeException e)
    {
      log.log(Level.SEVERE, "Action failed: " + action, e.getCause());
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Action failed: " + action, e);
    }
  }

  public static final void fire(BComponent comp, Topic topic, BValue arg)
  {
    try
    {
      comp.fire(topic, arg);
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Topic failed: "+topic, e);
    }
  }

  /**
   * Activates only enabled links; an unresolved endpoint logs just its message without a stack
   * trace, and any other failure logs the full trace.
   */
  public static final void activate(BLink link)
  {
    try
    {
      if (link.isEnabled()) link.activate();
    }
    catch (UnresolvedException e)
    {
      log.log(Level.SEVERE, "Cannot activate link \"" + toString(link) + "\": " + e.getMessage());
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Cannot activate link \"" + toString(link) + "\"", e);
    }
  }

  public static final void activate(BRelation r)
  {
    try
    {
      r.activateRelation();
    }
    catch (UnresolvedException e)
    {
      log.log(Level.SEVERE, "Cannot activate relation \"" + toString(r) + "\": " + e.getMessage());
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Cannot activate relation \"" + toString(r) + "\"", e);
    }
  }

  /**
   * Only an active link is deactivated; failures are logged with their trace.
   */
  public static final void deactivate(BLink link)
  {
    try
    {
      if (link.isActive()) link.deactivate();
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Cannot deactivate link \"" + toString(link) + "\"", e);
    }
  }

  public static final void deactivate(BRelation r)
  {
    try
    {
      r.deactivateRelation();
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Cannot deactivate relation \"" + toString(r) + "\"", e);
    }
  }

  /**
   * The framework STARTED notice goes first; if it throws, the component's started() is skipped
   * and the failure is logged. The other lifecycle wrappers below keep this same order.
   */
  public static void started(BComponent c)
  {
    try
    {
      c.fw(Fw.STARTED, null, null, null, null);
      c.started();
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Cannot start component: " + toString(c), e);
    }
  }

  public static void stopped(BComponent c)
  {
    try
    {
      c.fw(Fw.STOPPED, null, null, null, null);
      c.stopped();
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Cannot stop component: " + toString(c), e);
    }
  }

  public static void descendantsStarted(BComponent c)
  {
    try
    {
      c.fw(Fw.DESCENDANTS_STARTED, null, null, null, null);
      c.descendantsStarted();
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Cannot start component: " + toString(c), e);
    }
  }

  public static void descendantsStopped(BComponent c)
  {
    try
    {
      c.fw(Fw.DESCENDANTS_STOPPED, null, null, null, null);
      c.descendantsStopped();
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Cannot stop component: " + toString(c), e);
    }
  }

  public static void stationStarted(BComponent c)
  {
    try
    {
      c.fw(Fw.STATION_STARTED, null, null, null, null);
      c.stationStarted();
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Failed stationStarted: " + toString(c), e);
    }
  }

  public static void atSteadyState(BComponent c)
  {
    try
    {
      c.fw(Fw.AT_STEADY_STATE, null, null, null, null);
      c.atSteadyState();
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Failed atSteadyState: " + toString(c), e);
    }
  }

  /**
   * Unlike the other lifecycle wrappers, sends no framework notice and only calls the component's
   * own callback with the clock shift.
   */
  public static void clockChanged(BComponent c, BRelTime shift)
  {
    try
    {
      c.clockChanged(shift);
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Failed clockChanged: " + toString(c), e);
    }
  }

  /**
   * Builds log text for any object; if its toString throws, falls back to the class name followed
   * by "???", and a null gives "null".
   */
  public static String toString(Object x)
  {
    try
    {
      return String.valueOf(x);
    }
    catch (Throwable e)
    {
      return x.getClass().getName() + "???";
    }
  }

  /**
   * Walks depth-first over properties: each link or relation is activated, then each child
   * component is walked the same way, so a whole subtree is covered. Single failures are caught
   * inside activate; any Exception raised elsewhere stops the walk of this component's remaining
   * properties and is printed to standard error.
   */
  public static void activateLinks(BComponent c)
  {
    try
    {
      SlotCursor<Property> c2 = c.getProperties();
      while (c2.nextObject())
      {
        BObject kid = c2.get();
        if (kid instanceof BLink)
        {
          activate((BLink)kid);
        }
        else if (kid instanceof BRelation)
        {
          activate((BRelation)kid);
        }
        if (kid instanceof BComponent) activateLinks((BComponent)kid);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Mirrors activateLinks, deactivating links and relations in the same order.
   */
  public static void deactivateLinks(BComponent c)
  {
    try
    {
      SlotCursor<Property> c2 = c.getProperties();
      while (c2.nextObject())
      {
        BObject kid = c2.get();
        if (kid instanceof BLink)
        {
          deactivate((BLink)kid);
        }
        else if (kid instanceof BRelation)
        {
          deactivate((BRelation)kid);
        }
        if (kid instanceof BComponent) deactivateLinks((BComponent)kid);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }


  /**
   * Shares the logger of EngineManager.
   */
  public static final Logger log = com.tridium.sys.engine.EngineManager.log;

}
