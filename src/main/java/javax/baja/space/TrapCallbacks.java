package javax.baja.space;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * TrapCallbacks let a component space take over changes made to its
 * components, as a proxy of a remote space does.  These defaults trap
 * nothing, so local components change directly.
 */
public class TrapCallbacks
{
  /**
   * Is trapping on at all?
   */
  public boolean isTrapEnabled() { return false; }

  /**
   * Are property sets trapped?
   */
  public boolean trapSets() { return false; }

  /**
   * Handle a trapped set of the property at the end of propertyPath
   * below the component.  Return true to let the local set go ahead,
   * false when the space has taken the set over.
   */
  public boolean set(BComponent c, Property[] propertyPath, BValue value, Context cx)
  {
    // True lets the local set go ahead. By default nothing is taken over.
    return true;
  }
}
