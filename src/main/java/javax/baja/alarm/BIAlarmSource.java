package javax.baja.alarm;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAlarmSource is a component that raises alarms and is told
 * when they are acknowledged.
 */
public interface BIAlarmSource
  extends BInterface
{
  /**
   * Acknowledge the alarm; returns true if the ack is valid.
   */
  public BBoolean ackAlarm(BAlarmRecord ackRequest);

  /**
   * The type a component declares when it raises alarms and takes acknowledgements.
   */
  public static final Type TYPE = Sys.loadType(BIAlarmSource.class);
}
