/*
 * Action slot whose invoke call is handed to a pluggable handler object. The default handler finds
 * a public method on the target's class by reflection, named "do" plus the capitalized action
 * name, and calls it. Subclassing the handler and passing it to the four-argument constructor
 * replaces that lookup.
 */
package com.tridium.sys.schema;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * NSyntheticAction is an action whose invocation is delegated to a
 * SyntheticActionInvocationHandler. The default handler calls the
 * target's doXxx() method by reflection.
 */
public class NSyntheticAction
  extends NAction
{

  ////////////////////////////////////////////////////////////////
  // SyntheticActionInvocationHandler
  ////////////////////////////////////////////////////////////////

  /**
   * Handles the invocation of a synthetic action.
   */
  public static class SyntheticActionInvocationHandler
  {
    /**
     * Tries the shorter signature first and falls back to one with a trailing Context. For an
     * action "reset" with no parameter type it tries doReset() and then doReset(Context). With a
     * parameter type it tries doReset(P) and then doReset(P, Context), where P is the parameter
     * type's class. The result is cast to BValue, so a void method yields null.
     */
    public BValue invoke(NSyntheticAction action, BComponent target, BValue arg, Context cx)
    {
      Class<?> c = target.getClass();

      Type parameterType = action.getParameterType();
      try
      {
        if (parameterType == null)
        {
          try
          {
            final Method m = c.getMethod("do" + TextUtil.capitalize(action.getName()));
            return (BValue)m.invoke(target);
          }
          catch (NoSuchMethodException nsme1)
          {
            final Method m = c.getMethod("do" + TextUtil.capitalize(action.getName()), Context.class);
            return (BValue)m.invoke(target, cx);
          }
        }
        else
        {
          try
          {
            final Method m = c.getMethod("do" + TextUtil.capitalize(action.getName()), parameterType.getTypeClass());
            return (BValue)m.invoke(target, arg);
          }
          catch (NoSuchMethodException nsme1)
          {
            final Method m = c.getMethod("do" + TextUtil.capitalize(action.getName()), parameterType.getTypeClass(), Context.class);
            return (BValue)m.invoke(target, arg, cx);
          }
        }
      }
      catch (IllegalAccessException iae)
      {
        throw new ActionInvokeException("Illegal acccess on action invocation callback for '" + action.getName() + "'.", iae);
      }
      catch (InvocationTargetException ite)
      {
        // Exceptions thrown by the do method itself arrive here wrapped.
        throw new ActionInvokeException("Action invocation callback failed for '" + action.getName() + "'.", ite);
      }
      catch (NoSuchMethodException nsme2)
      {
        // Reached only when the Context variant is also missing, because the first lookup's
        // failure is caught inside.
        throw new ActionInvokeException("Action invocation callback undefined for '" + action.getName() + "'.", nsme2);
      }
    }
  }

  static final SyntheticActionInvocationHandler DEFAULT_HANDLER = new SyntheticActionInvocationHandler();

  public NSyntheticAction(int flags, BValue parameterDefault, BFacets facets)
  {
    this(flags, parameterDefault, facets, DEFAULT_HANDLER);
  }

  public NSyntheticAction(int flags, BValue parameterDefault, BFacets facets,
                          SyntheticActionInvocationHandler handler)
  {
    super(flags, parameterDefault, facets);
    this.handler = handler;
    // parameterClass is the runtime class of the default value and is left unset when there is no
    // default.
    if (parameterDefault != null) this.parameterClass = parameterDefault.getClass();
  }

  /**
   * The slot index is not used; the handler receives this action itself.
   */
  public BValue invoke(int index, BComponent target, BValue arg, Context cx)
  {
    return handler.invoke(this, target, arg, cx);
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  SyntheticActionInvocationHandler handler;
}
