// Stand-in for the station driver's alarm extension of a remote station.
package com.tridium.nd;

import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIRemoteAlarmRecipient;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraAlarmDeviceExt routes alarms into the alarm service of its remote station,
 * through the "ndalarm" channel of the station's session.
 */
public class BNiagaraAlarmDeviceExt
  extends BComponent
  implements BIRemoteAlarmRecipient
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraAlarmDeviceExt.class);

  public void routeAlarm(BAlarmRecord alarm)
  {
    try
    {
      BNiagaraStation station = (BNiagaraStation)getParent();
      ((BNiagaraAlarmChannel)station.getSession().getConnection().getChannels()
        .get("ndalarm", BNiagaraAlarmChannel.TYPE)).routeAlarm(alarm);
    }
    catch (Exception e)
    {
      throw new AlarmException("Cannot route alarm to " + getParent(), e);
    }
  }
}
