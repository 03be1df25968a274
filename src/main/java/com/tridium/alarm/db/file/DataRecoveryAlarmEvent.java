/*
 * Journal entries that describe changes to the file alarm store and are replayed against it by
 * execute. Each entry is encoded as one byte of event code followed by a type-specific payload,
 * and make reads the leading byte and hands the rest of the buffer to the matching nested
 * subclass, whose buffer constructor mirrors its own encode. The base encode writes only the code,
 * so ClearAll carries no payload. Append and Update replay a record only when the store holds no
 * copy or an older one, and may send the record back through the alarm service for
 * acknowledgement. Replays pass a null context to the store.
 */
package com.tridium.alarm.db.file;

import com.tridium.sys.schema.Fw;

import java.io.IOException;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

/**
 * This base class describes an event that should be handled if the alarm database is not properly closed.
 *
 */
public abstract class DataRecoveryAlarmEvent
{
  /**
   * The constructor is private, so only the nested classes in this file can extend this class, and
   * each one fixes its own event code.
   */
  private DataRecoveryAlarmEvent(int eventCode)
  {
    this.eventCode = eventCode;
  }

  /**
   * Creates a new data recovery alarm event with the provided array of bytes.
   *
   * @param buf The array of bytes handed to the constructor when the event was originally encoded.
   * @return A new instance of the handled data recovery alarm event.
   * @throws Exception if deserialization of the event fails.
   */
  public static final DataRecoveryAlarmEvent make(byte[] buf)
    throws Exception
  {
    ByteBuffer    in        = new ByteBuffer(buf);
    int           eventCode = -1;

    try
    {
      // The code byte is the dispatch key; if reading it fails, eventCode stays -1 in the error
      // message below.
      eventCode = in.readByte();

      switch (eventCode)
      {
        case DataRecoveryAlarmEvent.EVENT_APPEND:
          return new Append(in);
        case DataRecoveryAlarmEvent.EVENT_UPDATE:
          return new Update(in);
        case DataRecoveryAlarmEvent.EVENT_CLEARALL:
          return new ClearAll(in);
        case DataRecoveryAlarmEvent.EVENT_CLEAROLD:
          return new ClearOld(in);
        case DataRecoveryAlarmEvent.EVENT_CLEARRECORD:
          return new ClearRecord(in);
        case DataRecoveryAlarmEvent.EVENT_CAPACITYCHANGE:
          return new CapacityChange(in);
        // An unknown code throws IllegalStateException, which is not wrapped, unlike read
        // failures.
        default:
          throw new IllegalStateException("Unknown alarm event code: '" + eventCode + "'");
      }
    }
    catch(IOException ioe)
    {
      // Read failures in any payload decoder are reported with the event code and the total buffer
      // length.
      throw new DataRecoveryException("Invalid alarm data (event=" + eventCode + ", length=" + buf.length + ")", ioe);
    }
  }

  public abstract void execute(BFileAlarmDatabase db)
    throws Exception;

  public byte[] encode()
    throws IOException
  {
    ByteBuffer out = new ByteBuffer();
    out.writeByte(eventCode);
    return out.toByteArray();
  }

  protected final AlarmStore getAlarmStore(BFileAlarmDatabase db)
  {
    // The store is fetched through the database's fw hook on every call rather than held by the
    // event.
    return (AlarmStore)db.fw(Fw.GET_ALARM_STORE, null, null, null, null);
  }

  int getEventCode()
  {
    return eventCode;
  }

  private int eventCode;

  static final byte EVENT_APPEND          = (byte)0;
  static final byte EVENT_UPDATE          = (byte)1;
  static final byte EVENT_CLEARALL        = (byte)2;
  static final byte EVENT_CLEAROLD        = (byte)3;
  static final byte EVENT_CLEARRECORD     = (byte)4;
  static final byte EVENT_CAPACITYCHANGE  = (byte)5;


  public static class Append extends DataRecoveryAlarmEvent
  {
    public Append(BAlarmRecord rec)
    {
      super(EVENT_APPEND);
      this.rec = rec;
    }

    public Append(ByteBuffer in) throws Exception
    {
      super(EVENT_APPEND);
      // Starts from a record built with the default uuid and fills it from the buffer.
      rec = new BAlarmRecord(BUuid.DEFAULT);
      rec.read(in);
    }

    public void execute(BFileAlarmDatabase db)
      throws IOException
    {
      // see if target database has a newer copy of this record before applying the journal
      AlarmStore  fileStore = getAlarmStore(db);
      BAlarmRecord storeRec  = fileStore.getRecord(rec.getUuid());

      // Only a strictly newer journal copy is applied: if the stored copy has the same lastUpdate,
      // the entry is skipped, so replaying an already applied entry changes nothing.
      if (storeRec == null || storeRec.getLastUpdate().isBefore(rec.getLastUpdate()))
      {
        getAlarmStore(db).append(rec);

        // Routing here depends on the ack state of the journaled record.
        if (rec.getAckState().equals(BAckState.ackPending) )
        {
          // re-route the alarm for acknowledgement.
          BAlarmService alarmSvc =(BAlarmService) Sys.getService(BAlarmService.TYPE);
          alarmSvc.ackAlarm(rec);
        }
      }
    }

    public byte[] encode()
      throws IOException
    {
      ByteBuffer out = new ByteBuffer();
      out.write(super.encode());
      rec.write(out);
      return out.toByteArray();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("[Append ");
      // Adds "and Route" when the record is ack-pending, the same condition Append uses to route
      // it.
      if (rec.getAckState().equals(BAckState.ackPending) ) sb.append("and Route ");
      sb.append(rec.getUuid()).append("]");
      return sb.toString();
    }

    BAlarmRecord rec;
  }

  public static class Update extends DataRecoveryAlarmEvent
  {
    public Update(BAlarmRecord rec)
    {
      super(EVENT_UPDATE);
      this.rec = rec;
    }

    public Update(ByteBuffer in) throws Exception
    {
      super(EVENT_UPDATE);
      rec = new BAlarmRecord(BUuid.DEFAULT);
      rec.read(in);
    }

    public void execute(BFileAlarmDatabase db)
      throws IOException
    {
      // see if target database has a newer copy of this record before applying the journal
      AlarmStore    fileStore = getAlarmStore(db);
      BAlarmRecord storeRec  = fileStore.getRecord(rec.getUuid());

      if (storeRec == null || storeRec.getLastUpdate().isBefore(rec.getLastUpdate()))
      {
        getAlarmStore(db).update(rec);

        // Unlike Append, routing depends on the ack state of the copy already in the store, and
        // nothing is routed when the store had no copy.
        if (storeRec != null && storeRec.getAckState().equals(BAckState.ackPending) )
        {
          // re-route the alarm for acknowledgement.
          BAlarmService alarmSvc =(BAlarmService) Sys.getService(BAlarmService.TYPE);
          alarmSvc.ackAlarm(rec);
        }
      }
    }

    public byte[] encode()
      throws IOException
    {
      ByteBuffer out = new ByteBuffer();
      out.write(super.encode());
      rec.write(out);
      return out.toByteArray();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("[Update ");
      if (rec.getAckState().equals(BAckState.ackPending) ) sb.append("and Route ");
      sb.append(rec.getUuid()).append("]");
      return sb.toString();
    }

    BAlarmRecord rec;
  }

  public static class ClearAll extends DataRecoveryAlarmEvent
  {
    public ClearAll()
    {
      super(EVENT_CLEARALL);
    }

    /**
     * Ignores the buffer, since ClearAll has nothing after the event code.
     */
    public ClearAll(ByteBuffer in) 
    {
      this();
    }

    public void execute(BFileAlarmDatabase db)
      throws IOException
    {
      getAlarmStore(db).clearAllRecords(null);
    }

    public String toString()
    {
      return "[ClearAll]";
    }

  }

  public static class ClearOld extends DataRecoveryAlarmEvent
  {
    public ClearOld(BAbsTime before)
    {
      super(EVENT_CLEAROLD);
      this.before = before;
    }

    public ClearOld(ByteBuffer in) throws Exception
    {
      // Reads one long and builds the cutoff time from it with BAbsTime.make.
      this(BAbsTime.make(in.readLong()));
    }

    public void execute(BFileAlarmDatabase db)
      throws IOException
    {
      getAlarmStore(db).clearOldRecords(before, null);
    }

    public byte[] encode()
      throws IOException
    {
      ByteBuffer out = new ByteBuffer();
      out.write(super.encode());
      before.encode(out);
      return out.toByteArray();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("[ClearOld ").append(before).append("]");
      return sb.toString();
    }

    BAbsTime before;
  }

  public static class ClearRecord extends DataRecoveryAlarmEvent
  {
    public ClearRecord(BUuid uuid)
    {
      super(EVENT_CLEARRECORD);
      this.uuid = uuid;
    }

    public ClearRecord(ByteBuffer buf)
      throws IOException
    {
      // Decodes the uuid using the default uuid as the decoding prototype.
      this((BUuid)BUuid.DEFAULT.decode(buf));
    }

    public void execute(BFileAlarmDatabase db)
      throws IOException
    {
      getAlarmStore(db).clearRecord(uuid, null);
    }

    public byte[] encode()
      throws IOException
    {
      ByteBuffer out = new ByteBuffer();
      out.write(super.encode());
      uuid.encode(out);
      return out.toByteArray();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("[ClearRecord ").append(uuid).append("]");
      return sb.toString();
    }

    BUuid uuid;
  }

  public static class CapacityChange extends DataRecoveryAlarmEvent
  {
    public CapacityChange(int capacity)
    {
      super(EVENT_CAPACITYCHANGE);
      this.capacity = capacity;
    }

    public CapacityChange(ByteBuffer buf) throws Exception
    {
      this(buf.readInt());
    }

    public void execute(BFileAlarmDatabase db)
      throws IOException
    {
      AlarmStore store  = getAlarmStore(db);
      // Capacity is set first and trimToCapacity is called afterwards, so trimming runs with the
      // new value already in place.
      store.setCapacity(capacity);
      store.trimToCapacity();
    }

    public byte[] encode()
      throws IOException
    {
      ByteBuffer buf = new ByteBuffer();
      buf.write(super.encode());
      // The payload is a single int, which the buffer constructor reads back with readInt.
      buf.writeInt(capacity);
      return buf.toByteArray();
    }

    public String toString()
    {
      StringBuffer  sb  = new StringBuffer();
      sb.append("[Capacity ").append(capacity).append("]");
      return sb.toString();
    }

    int capacity;
  }
}
