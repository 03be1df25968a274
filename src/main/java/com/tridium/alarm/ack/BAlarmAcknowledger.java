package com.tridium.alarm.ack;

import com.tridium.sys.schema.Fw;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * Alarm acknowledgers automatically acknowledge alarms. 
 *
 */
public abstract class BAlarmAcknowledger
  extends BComponent
  implements BIStatus
{
  

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code status} property.
   * The status of this acknowledger.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(2051, BStatus.ok, null);

  /**
   * Get the {@code status} property.
   * The status of this acknowledger.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * The status of this acknowledger.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }
  

////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////
  /**
  * Slot for the {@code enabled} property.
  * Enabled/disabled state of this acknowledger.
  * @see #getEnabled
  * @see #setEnabled
  */
  public static final Property enabled = newProperty(0, true, null);

 /**
  * Get the {@code enabled} property.
  * Enabled/disabled state of this acknowledger.
  * @see #enabled
  */
  public boolean getEnabled() { return getBoolean(enabled); }

 /**
  * Set the {@code enabled} property.
  * Enabled/disabled state of this acknowledger.
  * @see #enabled
  */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
 
  
////////////////////////////////////////////////////////////////
// Property "ackAlarmsFromSameSource"
//////////////////////////////////////////////////////////////// 
   /**
    * Slot for the {@code ackAlarmsFromSameSource} property.
    * Set to true to acknowledge all alarms with the same source as the last acknowledged alarm received.
    * @see #getAckAlarmsFromSameSource
    * @see #setAckAlarmsFromSameSource
    */
   public static final Property ackAlarmsFromSameSource = newProperty(0, true, null);

  /**
   * Get the {@code ackAlarmsFromSameSource} property.
   * Set to true to acknowledge all alarms with the same source as the last acknowledged alarm received.
   * @see #ackAlarmsFromSameSource
   */
   public boolean getAckAlarmsFromSameSource() { return getBoolean(ackAlarmsFromSameSource); }

  /**
   * Set the {@code ackAlarmsFromSameSource} property.
   * Set to true to acknowledge all alarms with the same source as the last acknowledged alarm received.
   * @see #ackAlarmsFromSameSource
   */
   public void setAckAlarmsFromSameSource(boolean v) { setBoolean(ackAlarmsFromSameSource, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "lastAlarmAcked"
////////////////////////////////////////////////////////////////
   
   /**
    * Slot for the {@code lastAlarmAcked} property.
    * UUID of the last alarm this acknowledger acknowledged.
    * @see #getLastAlarmAcked
    * @see #setLastAlarmAcked
    */
   public static final Property lastAlarmAcked = newProperty(2115, "", null);

  /**
   * Get the {@code lastAlarmAcked} property.
   * UUID of the last alarm this acknowledger acknowledged.
   * @see #lastAlarmAcked
   */
   public String getLastAlarmAcked() { return getString(lastAlarmAcked); }

  /**
   * Set the {@code lastAlarmAcked} property.
   * UUID of the last alarm this acknowledger acknowledged.
   * @see #lastAlarmAcked
   */
   public void setLastAlarmAcked(String v) { setString(lastAlarmAcked, v, null); }

////////////////////////////////////////////////////////////////
//Property "lastAlarmAckedTime"
////////////////////////////////////////////////////////////////
   
 /**
  * Slot for the {@code lastAlarmAckedTime} property.
  * Time of the last received alarm that was acknowledged.
  * @see #getLastAlarmAckedTime
  * @see #setLastAlarmAckedTime
  */
 public static final Property lastAlarmAckedTime = newProperty(2115, 
 BAbsTime.NULL, null);

/**
 * Get the {@code lastAlarmAckedTime} property.
 * Time of the last received alarm that was acknowledged.
 * @see #lastAlarmAckedTime
 */
 public BAbsTime getLastAlarmAckedTime() { return (BAbsTime)get(lastAlarmAckedTime); }

/**
 * Set the {@code lastAlarmAckedTime} property.
 * Time of the last received alarm that was acknowledged.
 * @see #lastAlarmAckedTime
 */
 public void setLastAlarmAckedTime(BAbsTime v) { set(lastAlarmAckedTime, v, null); }

////////////////////////////////////////////////////////////////
//Property "lastAlarmAckedFailureTime"
////////////////////////////////////////////////////////////////
  
/**
 * Slot for the {@code lastAlarmAckedFailureTime} property.
 * Time of the most recent failure to acknowledge an alarm.
 * @see #getLastAlarmAckedFailureTime
 * @see #setLastAlarmAckedFailureTime
 */
public static final Property lastAlarmAckedFailureTime = newProperty(2115, BAbsTime.NULL, null);

/**
* Get the {@code lastAlarmAckedFailureTime} property.
* Time of the most recent failure to acknowledge an alarm.
* @see #lastAlarmAckedFailureTime
*/
public BAbsTime getLastAlarmAckedFailureTime() { return (BAbsTime)get(lastAlarmAckedFailureTime); }
 /**
 * Set the {@code lastAlarmAckedFailureTime} property.
 * Time of the most recent failure to acknowledge an alarm.
 * @see #lastAlarmAckedFailureTime
 */
 public void setLastAlarmAckedFailureTime(BAbsTime v) { set(lastAlarmAckedFailureTime, v, null); }
 
////////////////////////////////////////////////////////////////
//Property "lastAlarmAckedFailureCause"
////////////////////////////////////////////////////////////////
 
/**
* Slot for the {@code lastAlarmAckedFailureCause} property.
* String describing the cause of the most recent failure to acknowledge an alarm.
* @see #getLastAlarmAckedFailureCause
* @see #setLastAlarmAckedFailureCause
*/
public static final Property lastAlarmAckedFailureCause = newProperty(2115, "", null);

/**
* Get the {@code lastAlarmAckedFailureCause} property.
* String describing the cause of the most recent failure to acknowledge an alarm.
* @see #lastAlarmAckedFailureCause
*/
public String getLastAlarmAckedFailureCause() { return getString(lastAlarmAckedFailureCause); }

/**
* Set the {@code lastAlarmAckedFailureCause} property.
* String describing the cause of the most recent failure to acknowledge an alarm.
* @see #lastAlarmAckedFailureCause
*/
public void setLastAlarmAckedFailureCause(String v) { setString(lastAlarmAckedFailureCause, v, null); }
 

////////////////////////////////////////////////////////////////
//Property "totalAlarmsAckedToday"
////////////////////////////////////////////////////////////////
   
  /**
   * Slot for the {@code totalAlarmsAckedToday} property.
   * Total number of alarms acknowledged.
   * @see #getTotalAlarmsAckedToday
   * @see #setTotalAlarmsAckedToday
   */
  public static final Property totalAlarmsAckedToday = newProperty(2115, 0, null);

 /**
  * Get the {@code totalAlarmsAckedToday} property.
  * Total number of alarms acknowledged.
  * @see #totalAlarmsAckedToday
  */
  public int getTotalAlarmsAckedToday() { return getInt(totalAlarmsAckedToday); }

 /**
  * Set the {@code totalAlarmsAckedToday} property.
  * Total number of alarms acknowledged.
  * @see #totalAlarmsAckedToday
  */
  public void setTotalAlarmsAckedToday(int v) { setInt(totalAlarmsAckedToday, v, null); }
   
////////////////////////////////////////////////////////////////
//Property "totalAlarmAckedFailures"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code totalAlarmAckedFailures} property.
   * Number of failed alarm acknowledgement attempts.
   * @see #getTotalAlarmAckedFailures
   * @see #setTotalAlarmAckedFailures
   */
  public static final Property totalAlarmAckedFailures = newProperty(2115, 0, null);

 /**
  * Get the {@code totalAlarmAckedFailures} property.
  * Number of failed alarm acknowledgement attempts.
  * @see #totalAlarmAckedFailures
  */
  public int getTotalAlarmAckedFailures() { return getInt(totalAlarmAckedFailures); }

 /**
  * Set the {@code totalAlarmAckedFailures} property.
  * Number of failed alarm acknowledgement attempts.
  * @see #totalAlarmAckedFailures
  */
  public void setTotalAlarmAckedFailures(int v) { setInt(totalAlarmAckedFailures, v, null); }

////////////////////////////////////////////////////////////////
//Property "totalMessagesReceivedToday"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code totalMessagesReceivedToday} property.
   * Total messages received by this acknowledger since midnight.
   * @see #getTotalMessagesReceivedToday
   * @see #setTotalMessagesReceivedToday
   */
  public static final Property totalMessagesReceivedToday = newProperty(2115, 0, null);

 /**
  * Get the {@code totalMessagesReceivedToday} property.
  * Total messages received by this acknowledger since midnight.
  * @see #totalMessagesReceivedToday
  */
  public int getTotalMessagesReceivedToday() { return getInt(totalMessagesReceivedToday); }

 /**
  * Set the {@code totalMessagesReceivedToday} property.
  * Total messages received by this acknowledger since midnight.
  * @see #totalMessagesReceivedToday
  */
  public void setTotalMessagesReceivedToday(int v) { setInt(totalMessagesReceivedToday, v, null); }
  
  
////////////////////////////////////////////////////////////////
// Action "resetTotals"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code resetTotals} action.
 * Button to reset totalAlarmsAckedToday, totalAlarmAckedFailures and totalMessagesReceivedToday to 0.
 * @see #resetTotals()
 */
public static final Action resetTotals = newAction(20, null);

/**
 * Invoke the {@code resetTotals} action.
 * Button to reset totalAlarmsAckedToday, totalAlarmAckedFailures and totalMessagesReceivedToday to 0.
 * @see #resetTotals
 */
public void resetTotals() { invoke(resetTotals, null, null); }
 
  
////////////////////////////////////////////////////////////////
// Topic "alarmAcked"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code alarmAcked} topic.
 * Fired when an alarm is acknowledged.
 * @see #fireAlarmAcked(BAlarmRecord event)
 */
public static final Topic alarmAcked = newTopic(0, null);

/**
 * Fire an event for the {@code alarmAcked} topic.
 * Fired when an alarm is acknowledged.
 * @see #alarmAcked
 */
public void fireAlarmAcked(BAlarmRecord event) { fire(alarmAcked, event, null); }
  
////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmAcknowledger.class);

////////////////////////////////////////////////////////////////
// Framework
///////////////////////////////////////////////////////////////

  @Override
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Every id, handled or not, still falls through to super.fw.
    switch(id)
    {
      case Fw.STARTED:
        fwStarted();
        break;
      case Fw.STOPPED:
        fwStopped();
        break;
      case Fw.CHANGED:
        fwChanged((Property)a);
        break;
    }
    
    return super.fw(id, a, b, c, d);
  }
  
  private final void fwStarted()
  {
    // set the status to ok or disabled based on the enabled property
    setStatus(getEnabled() ? BStatus.ok : BStatus.disabled);
    
    // The count is copied inside the lock so the start decision uses the value this call produced,
    // not one another instance changed afterwards.
    int temp;
    
    //create the static worker for this type if it doesn't exist and increment the reference count

    synchronized (compRefCountMonitor)
    {
      temp = ++compRefCount;
    }
    // Only the instance that moves the count from 0 to 1 creates the shared worker. Later
    // instances reuse it.
    if (temp == 1)
    {
      log.fine("Starting Alarm Acknowledger Worker");

      // Note: this worker is static and is shared across ALL descendants of this class.
      worker = new Worker(new Queue(64 * 8));
      worker.start("alarmAcknowledger"); // there is only 1 alarmAcknowledger worker; created when the first instance starts
    }
    
    // Each instance keeps its own midnight ticket, although the worker is shared.
    startMidnightReset(); // set up the timer to reset midnight totals
  }
  
  private final void fwStopped()
  {
	// cancel the midnight reset ticket, if it exists
    if (resetTicket != null) 
    {
      // Without this cancel, a stopped acknowledger would still have resetTotals invoked at
      // midnight.
      resetTicket.cancel();
      resetTicket = null;
    }
    
    // As in fwStarted, the decremented count is captured under the lock and acted on outside it.
    int temp;
    
    //decrement the reference count and stop the static worker for this type if no more objects exist

   synchronized (compRefCountMonitor)
   {
     temp = --compRefCount;
   }
   // The worker stops when the last started instance stops. After that, post(Runnable) has no
   // worker until some instance starts again.
   if (temp <= 0)
   {
     log.fine("Stopping Alarm Acknowledger Worker");
     worker.stop();
     worker = null;
   }
  }
  
  private final void fwChanged(Property property)
  {
    // Changes before start are ignored because fwStarted sets the status from enabled anyway.
    if (!isRunning()) return;
    
    if (property == enabled) // enable/disable the acknowledger
        setStatus(getEnabled() ? BStatus.ok : BStatus.disabled);
  }
  
  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    // resetTotals, including the one fired by the midnight ticket, runs on the shared worker
    // instead of the default action path. No future is returned for it.
    if ((action == resetTotals))
    {
      post(new Invocation(this, action, argument, cx));
      return null;
    }
    else 
      return super.post(action, argument, cx);
  }
  
  /**
   * Convenience method to increment totalAlarmsAckedToday
   */
  private final void incTotalAlarmsAckedToday()
  {
    int n = getTotalAlarmsAckedToday();
    // The counter wraps to 0 instead of reaching Integer.MAX_VALUE. For example, MAX_VALUE - 2
    // becomes MAX_VALUE - 1, and MAX_VALUE - 1 becomes 0, so the int never overflows.
    if (++n >= Integer.MAX_VALUE) n = 0;
    setTotalAlarmsAckedToday(n);
  }

  /**
   * Convenience method to increment totalAlarmAckedFailures
   */
  protected final void incTotalAlarmAckedFailures()
  {
    int n = getTotalAlarmAckedFailures();
    if (++n >= Integer.MAX_VALUE) n = 0;
    setTotalAlarmAckedFailures(n);
  }
 
  /**
   * Convenience method to increment totalMessagesReceivedToday
   */
  protected final void incTotalMessagesReceivedToday()
  {
    int n = getTotalMessagesReceivedToday();
    if (++n >= Integer.MAX_VALUE) n = 0;
    setTotalMessagesReceivedToday(n);
  }
  
  
  /**
   * Reset this acknowledger's daily totals
   */
  public final void doResetTotals()
  {
    setTotalAlarmsAckedToday(0);
    setTotalAlarmAckedFailures(0);
    setTotalMessagesReceivedToday(0);
    
    // Rescheduling here keeps exactly one pending reset for the next midnight, whether the reset
    // came from the ticket or from a user.
    startMidnightReset();// reset the timer for next midnight
  }
  
  /**
   * Set the last alarm acked failure time and cause.
   * @param cause description of the failure
   */
  protected final void doFail(String cause)
  {
    // Recording a failure updates cause, time and count together. Callers get all three from one
    // call.
    setLastAlarmAckedFailureCause(cause);
    setLastAlarmAckedFailureTime(BAbsTime.now());
    incTotalAlarmAckedFailures();
  }
  
  /**
   * Acknowledge an alarm
   * @param uuid The uuid of the alarm
   * @param userName the name of the user acknowledging the alarm
   */
  protected final void ackAlarm(BUuid uuid, String userName)
  {
    // Any exception from the service lookup, the database or the query is logged and counted as
    // one failure. Nothing propagates to the caller.
    try 
    {
      BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      AlarmDbConnection  conn = alarmService.getAlarmDb().getDbConnection(null);
      try
      {
        BAlarmRecord rec = conn.getRecord(uuid);
        // A missing record counts as a failure, but the finally block still closes the connection.
        if (rec == null)
        {
          doFail("Could not find alarm record to ack ("+ getType() +")");
          return; // nothing to ack
        }
        // The record is modified on a copy. The instance returned by the connection is left
        // untouched until conn.update stores the change.
        rec = (BAlarmRecord)rec.newCopy(true);
        // ack the record
        if(!rec.isAcknowledged())
        {
          rec.ackAlarm(userName);
          // The stored record is marked ackPending, and only then is it handed to the alarm
          // service.
          rec.setAckState(BAckState.ackPending);
          conn.update(rec);
          // lastAlarmAcked is set before the service call, while the count and time are set after
          // it. If the service call throws, only the uuid reflects this alarm.
          setLastAlarmAcked(rec.getUuid().encodeToString());
          //tell alarm service
          alarmService.ackAlarm(rec);
          fireAlarmAcked(rec);
          incTotalAlarmsAckedToday();
          setLastAlarmAckedTime(BAbsTime.now());
          if (log.isLoggable(Level.FINE))
            log.fine(getType() +  " acknowledged " + rec.getUuid());
          
        }
        else
        {
          // An alarm that is already acknowledged adds nothing to the totals, but the same-source
          // pass below still runs for its source.
          if (log.isLoggable(Level.FINE))
            log.fine(getType() +  " already acknowledged " + rec.getUuid());
        }
        
        
        // The same-source pass uses the source of the record looked up above, so it covers other
        // alarms from that source that are not yet 'acked'.
        if (getAckAlarmsFromSameSource())
        {
          StringBuffer bqlBuff = new StringBuffer("alarm:|bql:");
          bqlBuff.append("select from openAlarms");
          bqlBuff.append(" where ");
          bqlBuff.append("ackState").append(" != ");
          bqlBuff.append("'acked'");
          bqlBuff.append(" and ");
          bqlBuff.append("source").append("='");
          // The encoded source ord is escaped because it is embedded inside another ord string.
          bqlBuff.append(SlotPath.escape(rec.getSource().encodeToString()));
          bqlBuff.append("'");
          
          BOrd q = BOrd.make(bqlBuff.toString());
          // The query ord is resolved relative to this component.
          BITable<BAlarmRecord> table = (BITable<BAlarmRecord>)q.get(this);
          Array<BAlarmRecord> ar = new Array<BAlarmRecord>(BAlarmRecord.class);
          // All matches are copied out and the cursor is closed before any update. No record is
          // changed while the cursor is still open.
          try (Cursor<BAlarmRecord> cursor = table.cursor())
          {
            while (cursor.next())
            {
              ar.add((BAlarmRecord) cursor.get().asValue().newCopy(true));
            }
          }
          BAlarmRecord[] records = ar.trim();
          boolean acked = false;
          for (int i = 0; i < records.length; i++)
          {
            if (records[i].getUuid().equals(rec.getUuid())) continue; // acked above, still ackPending
            // Each record is copied again, so the array element itself is never modified. The log
            // and lastAlarmAcked read from the unmodified element.
            BAlarmRecord record = (BAlarmRecord)records[i].newCopy(true);
            
            record.ackAlarm(userName);
            record.setAckState(BAckState.ackPending);
            conn.update(record);
            //tell alarm service
            alarmService.ackAlarm(record);
            fireAlarmAcked(record);
            // After the loop, lastAlarmAcked holds the uuid of the last record processed in this
            // pass.
            setLastAlarmAcked(records[i].getUuid().encodeToString());
            incTotalAlarmsAckedToday();
            acked = true;
            if (log.isLoggable(Level.FINE))
              log.fine(getType() +  " also acknowledged " + records[i].getUuid());
          }
          // The acked time is set once per pass, and only if at least one record was acknowledged.
          if (acked) 
            setLastAlarmAckedTime(BAbsTime.now());
        }
      }
      finally
      {
        // This close also runs on the early return for a missing record and when an exception is
        // thrown.
        if (conn != null) conn.close();
      }
    } 
    catch (Exception e)
    {
      // The failure cause names only the acknowledger type. The exception detail goes to the log
      // alone.
      String s =  "Failure to acknowledge alarm (" + getType() + ")";
      log.log(Level.SEVERE, s, e);
      doFail(s);
    }
  }
  
  /**
  * This is a convenience method for derived classes to 
  * schedule work on the generic worker thread
  */
  protected final void post(Runnable r)
  {
    ((Queue)worker.getTodo()).enqueue(r);
  }
  
  /**
  * Start the timer to reset this acknowledger's daily totals at midnight
  */
  private void startMidnightReset()
  {
    // Cancelling first means repeated calls leave a single pending ticket.
    if (resetTicket != null)  // cancel existing ticket, if it exists
      resetTicket.cancel();

    BAbsTime now = BAbsTime.now();
    BAbsTime next = now.nextDay();
    // Resetting the time on the following day gives the next midnight. For example, a call at
    // 15:30 schedules 00:00:00.000 of the next day.
    BAbsTime midnight = next.timeOfDay(0,0,0,0);
    // The ticket invokes the resetTotals action, which post routes to the shared worker.
    resetTicket = Clock.schedule(this,midnight,resetTotals,null);
  }
  
  private Clock.Ticket resetTicket = null;
  
  
////////////////////////////////////////////////////////////////
// members
////////////////////////////////////////////////////////////////
  
  protected static final String UUID_TEXT = "UUID:";
  /**
   * 36 is the length of a UUID in its standard hyphenated text form: 32 hex digits plus 4 hyphens.
   */
  protected static final int UUID_LENGTH = 36;
  
  protected static final Logger log = Logger.getLogger("alarm.acknowledger");
  /**
   * This field is static and shared across every subclass. It is non-null only while at least one
   * instance is started.
   */
  private static Worker worker = null;
  private static final Object compRefCountMonitor = new Object();
  /**
   * This counts started instances. It is read and written only while holding compRefCountMonitor.
   */
  private static int compRefCount = 0;
}
