package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * NAction wraps an invocable method on a BObject as an Action slot.
 *
 */
public class NAction
  extends NSlot
  implements Action
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct an action.  
   *
   * @param flags The action slot flags.
   * @param parameterDefault The parameter default value.
   * @param facets The action facets.
   */
  public NAction(int flags, BValue parameterDefault, BFacets facets)
  {
    // There is no name yet; the slot is frozen as a declared action.
    super(null, flags, facets, true);
    this.parameterDefault = parameterDefault;
  }
  
////////////////////////////////////////////////////////////////
// Slot
////////////////////////////////////////////////////////////////

  @Override
  public final boolean isProperty() { return false; }

  @Override
  public final boolean isAction() { return true; }

  @Override
  public final boolean isTopic() { return false; }

  @Override
  public final Property asProperty() { throw new ClassCastException(); }

  @Override
  public final Action asAction() { return this; }

  @Override
  public final Topic asTopic() { throw new ClassCastException(); }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /**
   * Get the Action's parameter type, or null if the action
   * takes no parameter.
   */
  @Override
  public final Type getParameterType()
  {
    if (parameterClass == null) return null;
    // The Type is resolved lazily from the class, then cached.
    if (parameterType == null) parameterType = Sys.getType(parameterClass);
    return parameterType;
  }
  
  /**
   * Get a copy of the default parameter value for the action slot.
   */
  @Override
  public final BValue getParameterDefault()
  {
    // A fresh copy is handed out each time so callers cannot change the shared default.
    return ( parameterDefault == null ) ? null : parameterDefault.newCopy();
  }

  /**
   * Get the Action's return type, or null if the action does
   * not return a value.
   */
  @Override
  public final Type getReturnType()
  {
    if (returnClass == null) return null;
    if (returnType == null) returnType = Sys.getType(returnClass);
    return returnType;
  }
  
//////////////////////////////////////////////////////////////////////////
// String Handling
//////////////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    return toString(this);
  }
  
//////////////////////////////////////////////////////////////////////////
// Package Access
//////////////////////////////////////////////////////////////////////////

  /**
   * @param slot Slot to copy.
   */
  @Override
  void copyFrom(NSlot slot)
  {
    // parameterDefault and doTakesContext are not copied; only the class and type fields are.
    super.copyFrom(slot);

    NAction action = (NAction)slot;
    parameterClass = action.parameterClass;
    parameterType  = action.parameterType;
    returnClass    = action.returnClass;
    returnType     = action.returnType;
  }
  
  /**
   * Utility to get string value for Action slot.
   * 
   * @param action Slot to convert to a string.
   */
  static String toString(Action action) 
  {
    StringBuffer s = new StringBuffer();
    s.append(action.getName());
    s.append('(');
    try
    {
      // Errors resolving the parameter type are printed inside the parentheses rather than thrown.
      if (action.getParameterType() != null)
        s.append(action.getParameterType());
    }
    catch(Exception e) { s.append(e); }
    s.append(')');
    return s.toString();
  }
  
//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  Class<?> parameterClass;
  Class<?> returnClass;
  Type parameterType;
  Type returnType;
  BValue parameterDefault;
  boolean doTakesContext;
}
