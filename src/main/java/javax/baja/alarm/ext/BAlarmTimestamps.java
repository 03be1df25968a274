/*
 * Records, for an alarm source, the times its latest alarm was raised, acknowledged and returned
 * to normal, along with a running count. Each time defaults to BAbsTime.NULL, so an event that has
 * not been recorded reads as the null time and not as a real instant.
 */
package javax.baja.alarm.ext;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmTimestamps holds the times of the latest alarm of one kind
 * (raised, acknowledged, back to normal) and how many there were.
 */
public class BAlarmTimestamps
  extends BStruct
{
  public static final Property alarmTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getAlarmTime() { return (BAbsTime)get(alarmTime); }
  public void setAlarmTime(BAbsTime v) { set(alarmTime, v, null); }

  public static final Property ackTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getAckTime() { return (BAbsTime)get(ackTime); }
  public void setAckTime(BAbsTime v) { set(ackTime, v, null); }

  public static final Property normalTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getNormalTime() { return (BAbsTime)get(normalTime); }
  public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }

  /**
   * The count starts at 0 and is held as an int.
   */
  public static final Property count = newProperty(1, 0, null);
  public int getCount() { return getInt(count); }
  public void setCount(int v) { setInt(count, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTimestamps.class);
}
