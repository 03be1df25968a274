package javax.baja.alarm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.data.BIDataValue;
import javax.baja.util.BUuid;

/**
 * BAlarmRecord is one alarm: its source, class, states and times.
 * The record is open until it is both normal and acknowledged.
 */
public class BAlarmRecord
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** The time the alarm was raised. */
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  /** The unique id of the alarm. */
  public static final Property uuid = newProperty(0, BUuid.DEFAULT, null);
  public BUuid getUuid() { return (BUuid)get(uuid); }
  public void setUuid(BUuid v) { set(uuid, v, null); }

  /** The current state of the source. */
  public static final Property sourceState = newProperty(0, BSourceState.normal, null);
  public BSourceState getSourceState() { return (BSourceState)get(sourceState); }
  public void setSourceState(BSourceState v) { set(sourceState, v, null); }

  /** The acknowledgement state. */
  public static final Property ackState = newProperty(0, BAckState.acked, null);
  public BAckState getAckState() { return (BAckState)get(ackState); }
  public void setAckState(BAckState v) { set(ackState, v, null); }

  /** True if the alarm must be acknowledged. */
  public static final Property ackRequired = newProperty(0, false, null);
  public boolean getAckRequired() { return getBoolean(ackRequired); }

  /**
   * Set whether an ack is required; a record that needs an ack and
   * was never acked becomes unacked.
   */
  public void setAckRequired(boolean v)
  {
    setBoolean(ackRequired, v, null);
    // Only a never-acked record becomes unacked. Clearing the requirement leaves the ack state
    // alone.
    if (v && getAckTime().isNull() && getAckState() == BAckState.acked)
      setAckState(BAckState.unacked);
  }

  /** The ords of the alarm source. */
  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }

  /** The name of the alarm class. */
  public static final Property alarmClass = newProperty(0, "", null);
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  /** The priority given by the alarm class. */
  public static final Property priority = newProperty(0, 255, null);
  public int getPriority() { return getInt(priority); }
  public void setPriority(int v) { setInt(priority, v, null); }

  /** The time the source returned to normal. */
  public static final Property normalTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getNormalTime() { return (BAbsTime)get(normalTime); }
  public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }

  /** The time the alarm was acknowledged. */
  public static final Property ackTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getAckTime() { return (BAbsTime)get(ackTime); }
  public void setAckTime(BAbsTime v) { set(ackTime, v, null); }

  /** The user who acknowledged the alarm. */
  public static final Property user = newProperty(0, "", null);
  public String getUser() { return getString(user); }
  public void setUser(String v) { setString(user, v, null); }

  /** The data of the alarm. */
  public static final Property alarmData = newProperty(0, BFacets.NULL, null);
  public BFacets getAlarmData() { return (BFacets)get(alarmData); }
  public void setAlarmData(BFacets v) { set(alarmData, v, null); }

  /** The transition that raised the alarm. */
  public static final Property alarmTransition = newProperty(0, BSourceState.normal, null);
  public BSourceState getAlarmTransition() { return (BSourceState)get(alarmTransition); }
  public void setAlarmTransition(BSourceState v) { set(alarmTransition, v, null); }

  /** The time of the last change. */
  public static final Property lastUpdate = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAlarmRecord()
  {
  }

  /**
   * A new record with the given id, stamped with the current time.
   */
  public BAlarmRecord(BUuid id)
  {
    // One clock reading serves both times, so a new record's timestamp and lastUpdate are equal.
    BAbsTime now = Clock.time();
    setUuid(id);
    setTimestamp(now);
    setLastUpdate(now);
  }

////////////////////////////////////////////////////////////////
// States
////////////////////////////////////////////////////////////////

  public boolean isNormal() { return getSourceState() == BSourceState.normal; }

  /**
   * Alert counts as in alarm here, though the service's counts treat an acked alert as normal.
   */
  public boolean isAlarm() { return getSourceState() != BSourceState.normal; }

  public boolean isAcknowledged() { return getAckState() == BAckState.acked; }

  /** Open means not both acknowledged and normal. */
  public boolean isOpen() { return !(isAcknowledged() && isNormal()); }

  /**
   * Acknowledge the alarm as the given user, now.
   */
  public void ackAlarm(String userName)
  {
    // Acking an already acked alarm overwrites the first ack time and user.
    setAckTime(Clock.time());
    setUser(userName);
    setAckState(BAckState.acked);
  }

  /**
   * Add or replace one entry of the alarm data.
   */
  public void addAlarmFacet(String key, BIDataValue value)
  {
    // A key already present is replaced; the other entries are kept.
    setAlarmData(BFacets.make(getAlarmData(), key, value));
  }

  public String toSummaryString()
  {
    // One line for logs: the time to the second, then id, source ords, state tags and class.
    return getTimestamp().toString(TIMESTAMP_FACETS) + " " + getUuid() + " " + getSource() + " " +
      getSourceState().getTag() + " " + getAckState().getTag() + " " + getAlarmClass();
  }

////////////////////////////////////////////////////////////////
// Binary form
////////////////////////////////////////////////////////////////

  /**
   * Write the record in its binary form (alarm streams and the file database).
   */
  public void write(DataOutput out)
    throws IOException
  {
    // The field order here must match read exactly. There is no length or version prefix, so
    // adding or moving a field makes stored records unreadable.
    out.writeLong(getTimestamp().getMillis());
    getUuid().encode(out);
    // States are stored as single signed bytes, so their ordinals must fit in a byte to read back.
    out.writeByte(getSourceState().getOrdinal());
    out.writeByte(getAckState().getOrdinal());
    out.writeBoolean(getAckRequired());
    // writeUTF rejects text over 65535 encoded bytes, which limits the source, class, user and
    // data.
    out.writeUTF(getSource().encodeToString());
    out.writeUTF(getAlarmClass());
    out.writeInt(getPriority());
    // A time stored as 0 millis reads back as NULL; see time().
    out.writeLong(getNormalTime().getMillis());
    out.writeLong(getAckTime().getMillis());
    out.writeUTF(getUser());
    out.writeUTF(getAlarmData().encodeToString());
    out.writeByte(getAlarmTransition().getOrdinal());
    out.writeLong(getLastUpdate().getMillis());
  }

  /**
   * Read the fields of this record from its binary form.
   */
  public void read(DataInput in)
    throws IOException
  {
    setTimestamp(time(in.readLong()));
    setUuid((BUuid)BUuid.DEFAULT.decode(in));
    setSourceState(BSourceState.make(in.readByte()));
    setAckState(BAckState.make(in.readByte()));
    // ackRequired is set directly rather than through setAckRequired, so reading never changes the
    // stored ack state.
    setBoolean(ackRequired, in.readBoolean(), null);
    setSource((BOrdList)BOrdList.NULL.decodeFromString(in.readUTF()));
    setAlarmClass(in.readUTF());
    setPriority(in.readInt());
    setNormalTime(time(in.readLong()));
    setAckTime(time(in.readLong()));
    setUser(in.readUTF());
    setAlarmData((BFacets)BFacets.NULL.decodeFromString(in.readUTF()));
    setAlarmTransition(BSourceState.make(in.readByte()));
    setLastUpdate(time(in.readLong()));
  }

  private static BAbsTime time(long millis)
  {
    // 0 marks no time, so an instant at exactly the epoch also reads back as NULL.
    return millis == 0 ? BAbsTime.NULL : BAbsTime.make(millis);
  }

  /** Facets to show timestamps to the second. */
  public static final BFacets TIMESTAMP_FACETS = BFacets.make("showSeconds", BBoolean.TRUE);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);
}
