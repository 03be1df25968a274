/*
 * Holds two switches that turn the low and the high limit of a range algorithm on or off, and both
 * start disabled. The isXxxEnabled methods read the same properties as the plain getters.
 */
package javax.baja.alarm.ext;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLimitEnable switches the low and high limits of a range algorithm.
 */
public class BLimitEnable
  extends BStruct
{
  public static final Property lowLimitEnable = newProperty(0, false, null);
  public boolean getLowLimitEnable() { return getBoolean(lowLimitEnable); }
  public void setLowLimitEnable(boolean v) { setBoolean(lowLimitEnable, v, null); }

  public static final Property highLimitEnable = newProperty(0, false, null);
  public boolean getHighLimitEnable() { return getBoolean(highLimitEnable); }
  public void setHighLimitEnable(boolean v) { setBoolean(highLimitEnable, v, null); }

  /**
   * Returns exactly getLowLimitEnable(), so it is false until that property is set.
   */
  public boolean isLowLimitEnabled() { return getLowLimitEnable(); }

  public boolean isHighLimitEnabled() { return getHighLimitEnable(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLimitEnable.class);
}
