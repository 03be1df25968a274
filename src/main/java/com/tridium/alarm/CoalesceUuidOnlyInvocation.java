package com.tridium.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * This class is used for invoking routeAlarm on alarmClass recipients.
 * 2 invocations that have identical alarm UUIDs and source states
 * will be coalesced.
 */
class CoalesceUuidOnlyInvocation
  extends AlarmClassRouteAlarmInvocation
{
  public CoalesceUuidOnlyInvocation(BComponent instance, Action action, BAlarmRecord argument, Context cx)
  {
    super(instance, action, argument, cx);
    // Adds the source state to the inherited hash so that hashCode follows equals. Invocations
    // differing only in source state then usually hash apart.
    if (argument != null) { hashCode ^= argument.getSourceState().hashCode(); }
  }

  /**
   * If the object is equal to this we need to return true.
   * Otherwise return false.
   */
  public boolean equals(final Object object)
  {
    if (object instanceof CoalesceUuidOnlyInvocation)
    {
      CoalesceUuidOnlyInvocation o = (CoalesceUuidOnlyInvocation)object;
      // Compares UUID and source state only; other record fields may differ and the invocations
      // are still merged. Assumes o.argument is also non-null whenever this one is.
      if (argument != null)
      {
        return instance == o.instance && action == o.action &&
          ((BAlarmRecord)argument).getUuid().equals(((BAlarmRecord)o.argument).getUuid()) &&
          ((BAlarmRecord)argument).getSourceState().equals(((BAlarmRecord)o.argument).getSourceState());
      }
      else
      {
        return instance == o.instance && action == o.action;
      }
    }
    else
    {
      return false;
    }
  }
}
