/*
 * Converts an alarm record to and from a fox message made of fourteen named fields. Times travel
 * as milliseconds, and booleans, ints and plain strings are added as they are; the uuid, states,
 * source ords and alarm data are first turned into their string encodings. Decoding reads each
 * field back with the matching string decoder. If any step throws, every field is read again with
 * DecoderFactory.
 */
package com.tridium.alarm.fox;

import com.tridium.fox.encoding.DecoderFactory;
import com.tridium.fox.message.FoxMessage;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.util.BUuid;

/**
 * Encodes alarm records into fox messages and decodes them back.
 */
public class FoxAlarmCodec
{
  public static FoxMessage encodeAlarm(BAlarmRecord alarm)
    throws Exception
  {
    FoxMessage msg = new FoxMessage();
    // Each key here must match the key that decodeAlarm reads, or that field fails to decode.
    msg.add("timestamp", alarm.getTimestamp().getMillis());
    msg.add("uuid", alarm.getUuid().encodeToString());
    msg.add("sourceState", alarm.getSourceState().encodeToString());
    msg.add("ackState", alarm.getAckState().encodeToString());
    msg.add("ackRequired", alarm.getAckRequired());
    msg.add("source", alarm.getSource().encodeToString());
    msg.add("alarmClass", alarm.getAlarmClass());
    msg.add("priority", alarm.getPriority());
    msg.add("normalTime", alarm.getNormalTime().getMillis());
    msg.add("ackTime", alarm.getAckTime().getMillis());
    msg.add("user", alarm.getUser());
    msg.add("alarmData", alarm.getAlarmData().encodeToString());
    msg.add("alarmTransition", alarm.getAlarmTransition().encodeToString());
    msg.add("lastUpdate", alarm.getLastUpdate().getMillis());
    return msg;
  }

  public static BAlarmRecord decodeAlarm(FoxMessage msg)
    throws Exception
  {
    // The default uuid is only a placeholder until setUuid below replaces it.
    BAlarmRecord alarm = new BAlarmRecord(BUuid.DEFAULT);
    try
    {
      // If a later field throws, the fields already set stay on the record until the catch block
      // sets every field again.
      alarm.setTimestamp(BAbsTime.make(msg.getTime("timestamp")));
      alarm.setUuid((BUuid) BUuid.DEFAULT.decodeFromString(msg.getString("uuid")));
      // The normal prototype only picks the type to decode into; the result comes from the message
      // string.
      alarm.setSourceState((BSourceState) BSourceState.normal.decodeFromString(msg.getString("sourceState").intern()));
      alarm.setAckState((BAckState) BAckState.acked.decodeFromString(msg.getString("ackState").intern()));
      alarm.setAckRequired(msg.getBoolean("ackRequired"));
      alarm.setSource((BOrdList) BOrdList.DEFAULT.decodeFromString(msg.getString("source")));
      alarm.setAlarmClass(msg.getString("alarmClass"));
      alarm.setPriority(msg.getInt("priority"));
      alarm.setNormalTime(BAbsTime.make(msg.getTime("normalTime")));
      alarm.setAckTime(BAbsTime.make(msg.getTime("ackTime")));
      alarm.setUser(msg.getString("user"));
      alarm.setAlarmData((BFacets) BFacets.DEFAULT.decodeFromString(msg.getString("alarmData")));
      alarm.setAlarmTransition((BSourceState) BSourceState.normal.decodeFromString(msg.getString("alarmTransition").intern()));
      alarm.setLastUpdate(BAbsTime.make(msg.getTime("lastUpdate")));
    }
    catch (Exception e)
    {
      // fall back to the generic fox decoder
      alarm.setTimestamp(BAbsTime.make(msg.getTime("timestamp")));
      // Any exception thrown in this fallback block is not caught and leaves decodeAlarm.
      alarm.setUuid((BUuid) DecoderFactory.decode(msg, "uuid", null));
      alarm.setSourceState((BSourceState)DecoderFactory.decode(msg, "sourceState", null));
      alarm.setAckState((BAckState)DecoderFactory.decode(msg, "ackState", null));
      alarm.setAckRequired(msg.getBoolean("ackRequired"));
      alarm.setSource((BOrdList)DecoderFactory.decode(msg, "source", null));
      alarm.setAlarmClass(msg.getString("alarmClass"));
      alarm.setPriority(msg.getInt("priority"));
      alarm.setNormalTime(BAbsTime.make(msg.getTime("normalTime")));
      alarm.setAckTime(BAbsTime.make(msg.getTime("ackTime")));
      alarm.setUser(msg.getString("user"));
      alarm.setAlarmData((BFacets)DecoderFactory.decode(msg, "alarmData", null));
      alarm.setAlarmTransition((BSourceState)DecoderFactory.decode(msg, "alarmTransition", null));
      alarm.setLastUpdate(BAbsTime.make(msg.getTime("lastUpdate")));
    }

    return alarm;
  }
}
