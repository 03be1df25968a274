package javax.baja.alarm;

import com.tridium.alarm.AlarmClassRouteAlarmInvocation;
import com.tridium.sys.schema.Fw;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;

/**
 * BAlarmClass is a component that encapsulates 
 * a common set of alarm handling characteristics.
 */
public class BAlarmClass
  extends BComponent 
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "ackRequired"

  /**
   * Slot for the <code>ackRequired</code> property.
   * @see javax.baja.alarm.BAlarmClass#getAckRequired
   * @see javax.baja.alarm.BAlarmClass#setAckRequired
   */
  public static final Property ackRequired = newProperty(0, BAlarmTransitionBits.make(7), null);

  /**
   * Get the ackRequired for alarm transitions.
   * @see javax.baja.alarm.BAlarmClass#ackRequired
   */
  public BAlarmTransitionBits getAckRequired() { return (BAlarmTransitionBits)get(ackRequired); }

  /**
   * Set the ackRequired for alarm transitions.
   * @see javax.baja.alarm.BAlarmClass#ackRequired
   */
  public void setAckRequired(BAlarmTransitionBits v) { set(ackRequired, v, null); }

  //endregion Property "ackRequired"

  //region Property "priority"

  /**
   * Slot for the <code>priority</code> property.
   * @see javax.baja.alarm.BAlarmClass#getPriority
   * @see javax.baja.alarm.BAlarmClass#setPriority
   */
  public static final Property priority = newProperty(0, BAlarmPriorities.DEFAULT, null);

  /**
   * Get the <code>priority</code> property.
   * @see javax.baja.alarm.BAlarmClass#priority
   */
  public BAlarmPriorities getPriority() { return (BAlarmPriorities)get(priority); }

  /**
   * Set the <code>priority</code> property.
   * @see javax.baja.alarm.BAlarmClass#priority
   */
  public void setPriority(BAlarmPriorities v) { set(priority, v, null); }

  //endregion Property "priority"

  //region Property "totalAlarmCount"

  /**
   * Slot for the <code>totalAlarmCount</code> property.
   * Total alarm count triggered on this class.
   * @see javax.baja.alarm.BAlarmClass#getTotalAlarmCount
   * @see javax.baja.alarm.BAlarmClass#setTotalAlarmCount
   */
  public static final Property totalAlarmCount = newProperty(67, 0, null);

  /**
   * Get the total alarm count triggered on this class.
   * @see javax.baja.alarm.BAlarmClass#totalAlarmCount
   */
  public int getTotalAlarmCount() { return getInt(totalAlarmCount); }

  /**
   * Set the total alarm count triggered on this class.
   * @see javax.baja.alarm.BAlarmClass#totalAlarmCount
   */
  public void setTotalAlarmCount(int v) { setInt(totalAlarmCount, v, null); }

  //endregion Property "totalAlarmCount"

  //region Property "openAlarmCount"

  /**
   * Slot for the <code>openAlarmCount</code> property.
   * number of open alarms on this class.
   * @see javax.baja.alarm.BAlarmClass#getOpenAlarmCount
   * @see javax.baja.alarm.BAlarmClass#setOpenAlarmCount
   */
  public static final Property openAlarmCount = newProperty(67, 0, null);

  /**
   * Get the number of open alarms on this class.
   * @see javax.baja.alarm.BAlarmClass#openAlarmCount
   */
  public int getOpenAlarmCount() { return getInt(openAlarmCount); }

  /**
   * Set the number of open alarms on this class.
   * @see javax.baja.alarm.BAlarmClass#openAlarmCount
   */
  public void setOpenAlarmCount(int v) { setInt(openAlarmCount, v, null); }

  //endregion Property "openAlarmCount"

  //region Property "inAlarmCount"

  /**
   * Slot for the <code>inAlarmCount</code> property.
   * Number of in alarms on this class.
   * @see javax.baja.alarm.BAlarmClass#getInAlarmCount
   * @see javax.baja.alarm.BAlarmClass#setInAlarmCount
   */
  public static final Property inAlarmCount = newProperty(67, 0, null);

  /**
   * Get the number of in alarms on this class.
   * @see javax.baja.alarm.BAlarmClass#inAlarmCount
   */
  public int getInAlarmCount() { return getInt(inAlarmCount); }

  /**
   * Set the number of in alarms on this class.
   * @see javax.baja.alarm.BAlarmClass#inAlarmCount
   */
  public void setInAlarmCount(int v) { setInt(inAlarmCount, v, null); }

  //endregion Property "inAlarmCount"

  //region Property "unackedAlarmCount"

  /**
   * Slot for the <code>unackedAlarmCount</code> property.
   * number of unacknowledged alarms on this class.
   * @see javax.baja.alarm.BAlarmClass#getUnackedAlarmCount
   * @see javax.baja.alarm.BAlarmClass#setUnackedAlarmCount
   */
  public static final Property unackedAlarmCount = newProperty(67, 0, null);

  /**
   * Get the number of unacknowledged alarms on this class.
   * @see javax.baja.alarm.BAlarmClass#unackedAlarmCount
   */
  public int getUnackedAlarmCount() { return getInt(unackedAlarmCount); }

  /**
   * Set the number of unacknowledged alarms on this class.
   * @see javax.baja.alarm.BAlarmClass#unackedAlarmCount
   */
  public void setUnackedAlarmCount(int v) { setInt(unackedAlarmCount, v, null); }

  //endregion Property "unackedAlarmCount"

  //region Property "timeOfLastAlarm"

  /**
   * Slot for the <code>timeOfLastAlarm</code> property.
   * Time of last alarm on this class.
   * @see javax.baja.alarm.BAlarmClass#getTimeOfLastAlarm
   * @see javax.baja.alarm.BAlarmClass#setTimeOfLastAlarm
   */
  public static final Property timeOfLastAlarm = newProperty(65, BAbsTime.DEFAULT, null);

  /**
   * Get the time of last alarm on this class.
   * @see javax.baja.alarm.BAlarmClass#timeOfLastAlarm
   */
  public BAbsTime getTimeOfLastAlarm() { return (BAbsTime)get(timeOfLastAlarm); }

  /**
   * Set the time of last alarm on this class.
   * @see javax.baja.alarm.BAlarmClass#timeOfLastAlarm
   */
  public void setTimeOfLastAlarm(BAbsTime v) { set(timeOfLastAlarm, v, null); }

  //endregion Property "timeOfLastAlarm"

  //region Property "escalationLevel1Enabled"

  /**
   * Slot for the <code>escalationLevel1Enabled</code> property.
   * Flag indicating whether or not the level 1 escalation is enabled or not.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel1Enabled
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel1Enabled
   */
  public static final Property escalationLevel1Enabled = newProperty(0, false, null);

  /**
   * Get the flag indicating whether or not the level 1 escalation
   * is enabled or not.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel1Enabled
   */
  public boolean getEscalationLevel1Enabled() { return getBoolean(escalationLevel1Enabled); }

  /**
   * Set the flag indicating whether or not the level 1 escalation
   * is enabled or not.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel1Enabled
   */
  public void setEscalationLevel1Enabled(boolean v) { setBoolean(escalationLevel1Enabled, v, null); }

  //endregion Property "escalationLevel1Enabled"

  //region Property "escalationLevel1Delay"

  /**
   * Slot for the <code>escalationLevel1Delay</code> property.
   * Delay period of the level 1 escalation.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel1Delay
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel1Delay
   */
  public static final Property escalationLevel1Delay = newProperty(0, BRelTime.make(5*60*1000L), 
    BFacets.make("showSeconds", BBoolean.FALSE, 
    "min", BRelTime.make(1*60*1000L)));

  /**
   * Get the delay period of the level 1 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel1Delay
   */
  public BRelTime getEscalationLevel1Delay() { return (BRelTime)get(escalationLevel1Delay); }

  /**
   * Set the delay period of the level 1 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel1Delay
   */
  public void setEscalationLevel1Delay(BRelTime v) { set(escalationLevel1Delay, v, null); }

  //endregion Property "escalationLevel1Delay"

  //region Property "escalationLevel2Enabled"

  /**
   * Slot for the <code>escalationLevel2Enabled</code> property.
   * Flag indicating whether or not the level 2 escalation is enabled or not.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel2Enabled
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel2Enabled
   */
  public static final Property escalationLevel2Enabled = newProperty(0, false, null);

  /**
   * Get the flag indicating whether or not the level 2 escalation
   * is enabled or not.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel2Enabled
   */
  public boolean getEscalationLevel2Enabled() { return getBoolean(escalationLevel2Enabled); }

  /**
   * Set the flag indicating whether or not the level 2 escalation
   * is enabled or not.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel2Enabled
   */
  public void setEscalationLevel2Enabled(boolean v) { setBoolean(escalationLevel2Enabled, v, null); }

  //endregion Property "escalationLevel2Enabled"

  //region Property "escalationLevel2Delay"

  /**
   * Slot for the <code>escalationLevel2Delay</code> property.
   * Delay period of the level 2 escalation.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel2Delay
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel2Delay
   */
  public static final Property escalationLevel2Delay = newProperty(0, BRelTime.make(15*60*1000L), 
    BFacets.make("showSeconds", BBoolean.FALSE, 
    "min", BRelTime.make(2*60*1000L)));

  /**
   * Get the delay period of the level 2 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel2Delay
   */
  public BRelTime getEscalationLevel2Delay() { return (BRelTime)get(escalationLevel2Delay); }

  /**
   * Set the delay period of the level 2 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel2Delay
   */
  public void setEscalationLevel2Delay(BRelTime v) { set(escalationLevel2Delay, v, null); }

  //endregion Property "escalationLevel2Delay"

  //region Property "escalationLevel3Enabled"

  /**
   * Slot for the <code>escalationLevel3Enabled</code> property.
   * Flag indicating whether or not the level 3 escalation is enabled or not.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel3Enabled
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel3Enabled
   */
  public static final Property escalationLevel3Enabled = newProperty(0, false, null);

  /**
   * Get the flag indicating whether or not the level 3 escalation
   * is enabled or not.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel3Enabled
   */
  public boolean getEscalationLevel3Enabled() { return getBoolean(escalationLevel3Enabled); }

  /**
   * Set the flag indicating whether or not the level 3 escalation
   * is enabled or not.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel3Enabled
   */
  public void setEscalationLevel3Enabled(boolean v) { setBoolean(escalationLevel3Enabled, v, null); }

  //endregion Property "escalationLevel3Enabled"

  //region Property "escalationLevel3Delay"

  /**
   * Slot for the <code>escalationLevel3Delay</code> property.
   * Delay period of the level 3 escalation.
   * @see javax.baja.alarm.BAlarmClass#getEscalationLevel3Delay
   * @see javax.baja.alarm.BAlarmClass#setEscalationLevel3Delay
   */
  public static final Property escalationLevel3Delay = newProperty(0, BRelTime.make(30*60*1000L), 
    BFacets.make("showSeconds", BBoolean.FALSE, 
    "min", BRelTime.make(3*60*1000L)));

  /**
   * Get the delay period of the level 3 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel3Delay
   */
  public BRelTime getEscalationLevel3Delay() { return (BRelTime)get(escalationLevel3Delay); }

  /**
   * Set the delay period of the level 3 escalation.
   * @see javax.baja.alarm.BAlarmClass#escalationLevel3Delay
   */
  public void setEscalationLevel3Delay(BRelTime v) { set(escalationLevel3Delay, v, null); }

  //endregion Property "escalationLevel3Delay"

  //region Action "routeAlarm"

  /**
   * Slot for the <code>routeAlarm</code> action.
   * routeAlarm routes an alarm record.
   * @see javax.baja.alarm.BAlarmClass#routeAlarm(BAlarmRecord arg)
   */
  public static final Action routeAlarm = newAction(20, new BAlarmRecord(), null);

  /**
   * routeAlarm routes an alarm record.
   * @see javax.baja.alarm.BAlarmClass#routeAlarm
   */
  public void routeAlarm(BAlarmRecord arg) { invoke(routeAlarm, arg, null); }

  //endregion Action "routeAlarm"

  //region Topic "alarm"

  /**
   * Slot for the <code>alarm</code> topic.
   * Topic fired when new alarm is received.
   * @see javax.baja.alarm.BAlarmClass#fireAlarm(BAlarmRecord event)
   */
  public static final Topic alarm = newTopic(8, null);

  /**
   * Fire an event for the <code>alarm</code> topic.
   * Topic fired when new alarm is received.
   * @see javax.baja.alarm.BAlarmClass#alarm
   */
  public void fireAlarm(BAlarmRecord event) { fire(alarm, event, null); }

  //endregion Topic "alarm"

  //region Topic "escalatedAlarm1"

  /**
   * Slot for the <code>escalatedAlarm1</code> topic.
   * Topic fired when escalation level1 is triggered.
   * @see javax.baja.alarm.BAlarmClass#fireEscalatedAlarm1(BAlarmRecord event)
   */
  public static final Topic escalatedAlarm1 = newTopic(0, null);

  /**
   * Fire an event for the <code>escalatedAlarm1</code> topic.
   * Topic fired when escalation level1 is triggered.
   * @see javax.baja.alarm.BAlarmClass#escalatedAlarm1
   */
  public void fireEscalatedAlarm1(BAlarmRecord event) { fire(escalatedAlarm1, event, null); }

  //endregion Topic "escalatedAlarm1"

  //region Topic "escalatedAlarm2"

  /**
   * Slot for the <code>escalatedAlarm2</code> topic.
   * Topic fired when escalation level2 is triggered.
   * @see javax.baja.alarm.BAlarmClass#fireEscalatedAlarm2(BAlarmRecord event)
   */
  public static final Topic escalatedAlarm2 = newTopic(0, null);

  /**
   * Fire an event for the <code>escalatedAlarm2</code> topic.
   * Topic fired when escalation level2 is triggered.
   * @see javax.baja.alarm.BAlarmClass#escalatedAlarm2
   */
  public void fireEscalatedAlarm2(BAlarmRecord event) { fire(escalatedAlarm2, event, null); }

  //endregion Topic "escalatedAlarm2"

  //region Topic "escalatedAlarm3"

  /**
   * Slot for the <code>escalatedAlarm3</code> topic.
   * Topic fired when escalation level3 is triggered.
   * @see javax.baja.alarm.BAlarmClass#fireEscalatedAlarm3(BAlarmRecord event)
   */
  public static final Topic escalatedAlarm3 = newTopic(0, null);

  /**
   * Fire an event for the <code>escalatedAlarm3</code> topic.
   * Topic fired when escalation level3 is triggered.
   * @see javax.baja.alarm.BAlarmClass#escalatedAlarm3
   */
  public void fireEscalatedAlarm3(BAlarmRecord event) { fire(escalatedAlarm3, event, null); }

  //endregion Topic "escalatedAlarm3"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClass.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  /** Top-level log for alarm framework. */
  public static final Logger log = Logger.getLogger("alarm");
  
  ////////////////////////////////////////////////////////////////
  // Property Changes
  ////////////////////////////////////////////////////////////////

/**
 * Make sure the count's are sensible, and toggle the escalation
 * topic flags when an escalation level is enabled or disabled.
 *
 * @param property the property that changed
 * @param context the invocation context for this change
 */
  public void changed(Property property, Context context)
  {
    // Superclass handling runs first, so the framework reacts to the change before the counters
    // are clamped or topic flags are toggled.
    super.changed(property, context); 
    
    // Only the four alarm counters are clamped here. Any other property falls through to the
    // escalation branches below.
    if (property==totalAlarmCount || 
        property==openAlarmCount ||
        property==unackedAlarmCount || 
        property==inAlarmCount)
    {
      // A negative counter is reset to zero, so these counts never stay below zero after a change.
      // The reset fires changed again for the same property, which then reads zero and does
      // nothing.
      if (getInt(property) < 0)
        setInt(property, 0, null);
    }
    
    else if (property == escalationLevel1Enabled)
    {
      // The flags of escalatedAlarm1 follow this enable property: enabling sets bit 8 and
      // disabling clears it, and the other bits are kept. For example, flags 0 become 8 on enable
      // and go back to 0 on disable.
      if (getEscalationLevel1Enabled())
      {
        int fl = getFlags(escalatedAlarm1);
        fl |= 8;
        setFlags(escalatedAlarm1, fl);
      }
      else 
      {
        int fl = getFlags(escalatedAlarm1);
        fl &= ~8;
        setFlags(escalatedAlarm1, fl);
      }
    }
    
    else if (property == escalationLevel2Enabled)
    {
      // Same rule for level 2: bit 8 on escalatedAlarm2 is set while the level is enabled and
      // cleared otherwise, and the other bits are kept.
      if (getEscalationLevel2Enabled())
      {
        int fl = getFlags(escalatedAlarm2);
        fl |= 8;
        setFlags(escalatedAlarm2, fl);
      }
      else 
      {
        int fl = getFlags(escalatedAlarm2);
        fl &= ~8;
        setFlags(escalatedAlarm2, fl);
      }
    }
    
    else if (property == escalationLevel3Enabled)
    {
      // Same rule for level 3: bit 8 on escalatedAlarm3 is set while the level is enabled and
      // cleared otherwise, and the other bits are kept.
      if (getEscalationLevel3Enabled())
      {
        int fl = getFlags(escalatedAlarm3);
        fl |= 8;
        setFlags(escalatedAlarm3, fl);
      }
      else 
      {
        int fl = getFlags(escalatedAlarm3);
        fl &= ~8;
        setFlags(escalatedAlarm3, fl);
      }
    }
  }

  public void started()
  {
  }
  
  ////////////////////////////////////////////////////////////////
  // BAlarmClass
  ////////////////////////////////////////////////////////////////
  
 /**
  * Queue routeAlarm invocations on the alarm service's queue.
  */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Only routeAlarm is redirected to the alarm service's queue. Every other action goes through
    // the normal post path.
    if (action == routeAlarm)
    {
      // Sys.getService throws if no alarm service is registered, and that exception propagates out
      // of post. The routing then runs later from the queue, not on the caller's thread.
      Queue q = (Queue)Sys.getService(BAlarmService.TYPE).fw(Fw.GET_ALARM_QUEUE);
      AlarmClassRouteAlarmInvocation invc = 
        AlarmClassRouteAlarmInvocation.make(this, action, (BAlarmRecord)arg, cx);
      q.enqueue(invc);
      // The queued invocation is handed back as the future for the posted routeAlarm.
      return (action == routeAlarm) ? invc : null;
    } 
    else
    {
      return super.post(action, arg, cx);
    }
  }
  
  
/**
 * Class is a legal child of alarm class folders.
 */
  public boolean isParentLegal(BComponent parent)
  {
    // This class may only be placed under a parent that implements BIAlarmClassFolder.
    return(parent instanceof BIAlarmClassFolder);
  }
  
  
  /**
   * Stamps the record, stores it, and only then fires the alarm and escalation topics, so
   * listeners receive a record that is already in the database. A missing alarm service is logged
   * and swallowed, while a database failure propagates as AlarmException and no topic fires.
   */
  public void doRouteAlarm(BAlarmRecord alarm)
  {
    try
    {
      // A record routed while this component is not running is dropped; nothing is stored or
      // fired.
      if (!isRunning()) return;
      BSourceState newState = alarm.getSourceState();

      // stamp alarm record
      alarm.setPriority(getPriority().getPriority(newState));
      
      // This stores the slot name, not the display name.
      alarm.setAlarmClass(getName()); // store class name for convenience
      
      // The station's local time zone is added to the alarm data under the "TimeZone" key.
      alarm.setAlarmData(BFacets.make(alarm.getAlarmData(), "TimeZone", BTimeZone.getLocal()));
    
      BAlarmTransitionBits bits = getAckRequired();
      bits.includes(newState);

      // special case: an acked alert record is turned into a normal
      // record with an alert transition
      if (alarm.getSourceState() == BSourceState.alert && 
          alarm.getAckState() == BAckState.acked)
      {
        // set it to normal
        alarm.setSourceState(BSourceState.normal);
        // The alert state moves into the transition field, so the stored record reads as normal
        // with an alert transition.
        alarm.setAlarmTransition(BSourceState.alert);
      }

      // This guarantees the escalated facet exists before storing. An empty value matches no
      // level, so no escalation topic fires for it, and a level already set on a re-routed record
      // is left unchanged.
      if (alarm.getAlarmData().get(ESCALATED) == null)
        alarm.addAlarmFacet(ESCALATED, BString.make(""));
      
      alarm.setLastUpdate(BAbsTime.now());
    
      // The service is cached after the first lookup. A failed lookup throws
      // ServiceNotFoundException, which is caught at the end of this method.
      BAlarmService as = getAlarmService();
      
      // append the record if its uuid is not stored yet,
      // otherwise update the stored record
      try (AlarmDbConnection conn = as.getAlarmDb().getDbConnection(null))
      {
        // The uuid lookup decides between inserting a new record and updating a stored one.
        // try-with-resources closes the connection even when the write fails.
        if (conn.getRecord(alarm.getUuid()) == null)
          conn.append(alarm);
        else
          conn.update(alarm);
      } catch (Exception e) {
        // Any database failure is logged and rethrown, so the topic firing below is skipped for a
        // record that was not stored.
        log.log(Level.SEVERE, "Cannot write alarm.", e);
        throw new AlarmException("Cannot write alarm", e);
      }

      // The level check avoids building the message string when fine logging is off.
      if (log.isLoggable(Level.FINE)) log.fine("BAlarmClass: " + getName() + " stored alarm.timestamp: " + alarm.getTimestamp());
    
      // fire notifications
      if (alarm.isAlarm())
      {
        // Only records that are alarms move the last-alarm time. Other records are still stored
        // and fired but leave this time alone.
        setTimeOfLastAlarm(alarm.getTimestamp());
      }
      
      // The alarm topic fires for every stored record, whether or not it is an alarm.
      fireAlarm(alarm);
  
      // check for escalation level
      
      BString escalatedLevel = (BString)alarm.getAlarmData().get(ESCALATED);
      // Escalation levels are cumulative. A level3 record fires topics 1, 2 and 3, a level2 record
      // fires topics 1 and 2, and a level1 record fires only topic 1; each topic fires only if its
      // own level is enabled.
      if (escalatedLevel != null)
      {
        if (getEscalationLevel1Enabled() && 
            (escalatedLevel.equals(BString.make(LEVEL_1)) ||
             escalatedLevel.equals(BString.make(LEVEL_2)) ||
             escalatedLevel.equals(BString.make(LEVEL_3)) ))
          fireEscalatedAlarm1(alarm);
    
        if (getEscalationLevel2Enabled() &&
            (escalatedLevel.equals(BString.make(LEVEL_2)) ||
             escalatedLevel.equals(BString.make(LEVEL_3)) ))
          fireEscalatedAlarm2(alarm);
       
        if (getEscalationLevel3Enabled() && 
            escalatedLevel.equals(BString.make(LEVEL_3)))
          fireEscalatedAlarm3(alarm);
      }
    } 
    catch (ServiceNotFoundException e)
    {
      log.log(Level.SEVERE, "Alarm service not found", e);
    } 
  }
  
  
  //////////////////////////////////////////////////////////////////////////
  // Misc
  //////////////////////////////////////////////////////////////////////////
  
  public String toString(Context cx) 
  { 
    return getDisplayName(cx); 
  }

  /**
   * Get a cached instance of the alarm service.
   */
  protected BAlarmService getAlarmService()
  {
    // The service is looked up on first use and then reused. If the lookup throws, the field stays
    // null and the next call tries again.
    if (alarmService == null)
    {
      alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    }
    return alarmService;
  }
  
  BAlarmService alarmService;
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("alarm/alarmClass.png");

  //////////////////////////////////////////////////////////////////////////
  // Escalation
  //////////////////////////////////////////////////////////////////////////
  
  public static String ESCALATED = new String("escalated");
  /**
   * These values are compared against the escalated facet in doRouteAlarm, and they are built with
   * BString.make before each comparison.
   */
  public static String LEVEL_1 = new String("level1");
  public static String LEVEL_2 = new String("level2");
  public static String LEVEL_3 = new String("level3");

}
