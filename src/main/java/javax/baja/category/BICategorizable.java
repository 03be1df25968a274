/*
 * Interface for components that can be categorized, exposing an applied category mask and a
 * category mask, with its Niagara type loaded once.
 */
package javax.baja.category;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BICategorizable is the interface implemented by components
 * which can be categorized.
 *
 */
public interface BICategorizable
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public BCategoryMask getAppliedCategoryMask();
  /**
   * BCategoryMask values are interned, so callers can compare the results of both methods with ==.
   */
  public BCategoryMask getCategoryMask();
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BICategorizable.class);
}
