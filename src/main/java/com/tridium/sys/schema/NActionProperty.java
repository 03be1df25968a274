package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BAction;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;

/**
 * NActionProperty is property in the Java model that has declared
 * a BAction as its default value.  It wraps the emitted storage
 * value in the serialized form with the actual BAction method
 * indirection and Action metadata.
 *
 */
public class NActionProperty
  extends NProperty
  implements Action
{

//////////////////////////////////////////////////////////////////////////
// BAction
//////////////////////////////////////////////////////////////////////////
  
  /**
   * @param name Name of the property.
   * @param flags Property flags.
   * @param action Action value.
   * @param facets Property facets.
   */
  public NActionProperty(String name, int flags, BAction action, BFacets facets)
  {
    // The wrapped value must be a BAction; every Action method below casts it.
    super(name, flags, action, facets);
  }

  /**
   * Return true
   */
  @Override
  public final boolean isAction() { return true; }

  /**
   * Return this
   */
  @Override
  public final Action asAction() { return this; }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /**
   * Get the parameter type.
   */
  @Override
  public final Type getParameterType()
  {
    // Action metadata is delegated to the BAction stored as this property's value.
    return ((BAction)value).getParameterType();
  }
  
  /**
   * Get the return type.
   */
  @Override
  public final Type getReturnType()
  {
    return ((BAction)value).getReturnType();
  }
  
  /**
   * Get the default value for the action slot.
   */
  @Override
  public final BValue getParameterDefault()
  {
    return ((BAction)value).getParameterDefault();
  }

////////////////////////////////////////////////////////////////
// Slot Facets
////////////////////////////////////////////////////////////////
  
  /**
   * Get the facets for the Action slot.  If the BAction
   * has facets those are returned, otherwise return the
   * facets for the wrapping property.
   */
  @Override
  public BFacets getFacets()
  {
    BFacets facets = ((BAction)value).getFacets();
    // Null or empty action facets fall back to the facets of the property slot.
    if ((facets != null) && !facets.isNull()) return facets;
    return super.getFacets();
  }

////////////////////////////////////////////////////////////////
// String Operations
////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    // Formatted like an action, name(param), not like a property, name: type.
    return NAction.toString(this);
  }
}
