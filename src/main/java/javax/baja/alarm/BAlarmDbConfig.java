package javax.baja.alarm;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmDbConfig is the base of the configurations of an alarm
 * database kind, held by the alarm service.
 */
public abstract class BAlarmDbConfig
  extends BStruct
{
  /**
   * Each database kind subclasses this; the service picks the database by the class of the config
   * it holds.
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDbConfig.class);
}
