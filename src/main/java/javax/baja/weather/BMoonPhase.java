/*
 * Frozen enumeration of the eight moon phases in cycle order, with ordinals 0 to 7 running from
 * new moon through waning crescent, each backed by one shared instance; BMoonPosition's modulo-8
 * phase calculation depends on this order and count.
 */
package javax.baja.weather;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The eight phases of the moon.
 *
 */
public final class BMoonPhase
  extends BFrozenEnum
{

//region  /*+ BMoonPhase +*/
  public static final int NEW_MOON = 0;
  public static final int WAXING_CRESCENT = 1;
  public static final int FIRST_QUARTER = 2;
  public static final int WAXING_GIBBOUS = 3;
  public static final int FULL_MOON = 4;
  public static final int WANING_GIBBOUS = 5;
  public static final int LAST_QUARTER = 6;
  public static final int WANING_CRESCENT = 7;

  public static BMoonPhase make(int ordinal)
  {
    // Both lookups go through the enum's value range, reached here through the newMoon instance.
    return (BMoonPhase)newMoon.getRange().get(ordinal, false);
  }

  public static BMoonPhase make(String tag)
  {
    // Looks the phase up by its tag name instead of its ordinal.
    return (BMoonPhase)newMoon.getRange().get(tag);
  }

  /**
   * Private, so the eight constants below are the only instances.
   */
  private BMoonPhase(int ordinal)
  {
    super(ordinal);
  }

  public static final BMoonPhase newMoon =
    new BMoonPhase(NEW_MOON);

  public static final BMoonPhase waxingCrescent =
    new BMoonPhase(WAXING_CRESCENT);

  public static final BMoonPhase firstQuarter =
    new BMoonPhase(FIRST_QUARTER);

  public static final BMoonPhase waxingGibbous =
    new BMoonPhase(WAXING_GIBBOUS);

  public static final BMoonPhase fullMoon =
    new BMoonPhase(FULL_MOON);

  public static final BMoonPhase waningGibbous =
    new BMoonPhase(WANING_GIBBOUS);

  public static final BMoonPhase lastQuarter =
    new BMoonPhase(LAST_QUARTER);

  public static final BMoonPhase waningCrescent =
    new BMoonPhase(WANING_CRESCENT);
//endregion  /*+ BMoonPhase +*/

//region  /*+ BMoonPhase Type +*/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMoonPhase.class);
//endregion  /*+ BMoonPhase Type +*/

  public static final BMoonPhase DEFAULT = BMoonPhase.newMoon;

}
