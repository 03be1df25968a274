package javax.baja.user;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAutoLogoffSettings says whether and after how long of inactivity a user's sessions are
 * logged off. With useDefaultAutoLogoffPeriod the user service's default period applies.
 */
@NiagaraType
public final class BAutoLogoffSettings
  extends BStruct
{
  /**
   * Whether inactive sessions are logged off.
   */
  public static final Property autoLogoffEnabled = newProperty(0, true, null);
  /**
   * Defaults to true, so new settings log off inactive sessions.
   */
  public boolean getAutoLogoffEnabled() { return getBoolean(autoLogoffEnabled); }
  public void setAutoLogoffEnabled(boolean v) { setBoolean(autoLogoffEnabled, v, null); }

  /**
   * Whether the user service's default period applies instead of autoLogoffPeriod.
   */
  public static final Property useDefaultAutoLogoffPeriod = newProperty(0, true, null);
  /**
   * Defaults to true, so the user service's defaultAutoLogoffPeriod applies until this is cleared.
   * Only then does autoLogoffPeriod take effect.
   */
  public boolean getUseDefaultAutoLogoffPeriod() { return getBoolean(useDefaultAutoLogoffPeriod); }
  public void setUseDefaultAutoLogoffPeriod(boolean v) { setBoolean(useDefaultAutoLogoffPeriod, v, null); }

  /**
   * The inactivity period, from one minute to one day.
   */
  public static final Property autoLogoffPeriod = newProperty(0, BRelTime.makeMinutes(15),
    BFacets.make(BFacets.MIN, BRelTime.makeMinutes(1), BFacets.MAX, BRelTime.makeHours(24)));
  /**
   * Defaults to 15 minutes, the same as the user service's default period. The facets give the
   * range from one minute to 24 hours.
   */
  public BRelTime getAutoLogoffPeriod() { return (BRelTime)get(autoLogoffPeriod); }
  public void setAutoLogoffPeriod(BRelTime v) { set(autoLogoffPeriod, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAutoLogoffSettings.class);
}
