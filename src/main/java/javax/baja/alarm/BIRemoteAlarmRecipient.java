package javax.baja.alarm;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIRemoteAlarmRecipient receives alarms on behalf of another station.
 */
public interface BIRemoteAlarmRecipient
  extends BInterface
{
  /**
   * Route the alarm to the remote station.
   */
  public void routeAlarm(BAlarmRecord alarm);

  /**
   * The type of a recipient that passes alarms on to another station.
   */
  public static final Type TYPE = Sys.loadType(BIRemoteAlarmRecipient.class);
}
