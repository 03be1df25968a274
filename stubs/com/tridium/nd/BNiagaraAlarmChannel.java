// Stand-in for the station driver's channel carrying alarms from one station to another.
package com.tridium.nd;

import com.tridium.alarm.fox.FoxAlarmCodec;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.security.BPermissions;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraAlarmChannel ("ndalarm") routes an alarm sent by another station through this
 * station's alarm service, if the session user has operator write on its alarm class.
 */
public class BNiagaraAlarmChannel
  extends BFoxChannel
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraAlarmChannel.class);

  public BNiagaraAlarmChannel() { super("ndalarm"); }

  /**
   * Route the alarm in the remote station.
   */
  public void routeAlarm(BAlarmRecord alarm)
    throws Exception
  {
    FoxRequest req = makeRequest("route");
    req.add("alarm", FoxAlarmCodec.encodeAlarm(alarm));
    sendSync(req);
  }

  @Override
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    if (req.command != "route") throw new InvalidCommandException(req.command);
    BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm(req.getMessage("alarm"));
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BAlarmClass alarmClass = service.lookupAlarmClass(alarm.getAlarmClass());
    if (alarmClass == null) alarmClass = service.getDefaultAlarmClass();
    getSessionContext().getUser().check(alarmClass, BPermissions.operatorWrite);
    service.routeAlarm(alarm);
    return null;
  }
}
