/*
 * Frozen enumeration of the two category modes, union with ordinal 0 and intersection with ordinal
 * 1. Both factories resolve through the range of union, which holds both values. DEFAULT is union,
 * which BCategory also uses as the default for its mode property.
 */
package javax.baja.category;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCategoryMode is an enumeration of categorization modes:
 * union or intersection.
 */
public final class BCategoryMode
  extends BFrozenEnum
{
  /**
   * Ordinal of the union mode.
   */
  public static final int  UNION = 0;
  
  /**
   * Ordinal of the intersection mode.
   */
  public static final int INTERSECTION = 1;
  
////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  public static final BCategoryMode union = new BCategoryMode(0);
  /**
   * The ordinals passed here must match UNION and INTERSECTION, because make(int) finds values by
   * ordinal, so make(1) returns this instance.
   */
  public static final BCategoryMode intersection = new BCategoryMode(1);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryMode.class);
  
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BCategoryMode make(int ordinal)
  {
    // The range of union covers both values, so make(0) returns union and make(1) returns
    // intersection.
    return (BCategoryMode)union.getRange().get(ordinal, false);
  }

  public static BCategoryMode make(String tag)
  {
    // Tags resolve through the same range as make(int). The outcome for an unknown tag is left to
    // that range.
    return (BCategoryMode)union.getRange().get(tag);
  }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  private BCategoryMode(int ordinal) { super(ordinal); }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  
  public static final BCategoryMode DEFAULT = union;
}
