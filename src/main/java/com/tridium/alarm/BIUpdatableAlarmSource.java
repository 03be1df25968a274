package com.tridium.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This interface extends BIAlarmSource with capabilities to update alarms in the system.
 *
 */
public interface BIUpdatableAlarmSource
  extends BIAlarmSource
{

  /**
   * Registers the interface type with the type system so it can be used in type checks.
   */
  public static final Type TYPE = Sys.loadType(BIUpdatableAlarmSource.class);

////////////////////////////////////////////////////////////////
// BIUpdatableAlarmSource
////////////////////////////////////////////////////////////////

/**
 * Update the status of an alarm. The unique identity of the alarmRecord is
 * its UUID and SOURCE STATE. The UUID identifies what record is
 * being updated. The SOURCE STATE specification allows a single alarm to span
 * multiple source states and in fact remember the actual BStatus values from
 * past updates to this alarm. This feature allows the alarm service override
 * component to continue to remember about multiple overrides for a single
 * alarm.
 *
 * @param alarmRecord The alarm record.
 */
  public void updateAlarm(BAlarmRecord alarmRecord);

}
