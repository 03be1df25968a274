package javax.baja.alarm;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BCompositeTopic;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BTimeRange;

/**
 * BAlarmRecipient is the base abstract class for objects that receive alarm event notifications.
 */
public abstract class BAlarmRecipient 
  extends BComponent 
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "timeRange"

  /**
   * Slot for the <code>timeRange</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#getTimeRange
   * @see javax.baja.alarm.BAlarmRecipient#setTimeRange
   */
  public static final Property timeRange = newProperty(0, new BTimeRange(), null);

  /**
   * Get the <code>timeRange</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#timeRange
   */
  public BTimeRange getTimeRange() { return (BTimeRange)get(timeRange); }

  /**
   * Set the <code>timeRange</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#timeRange
   */
  public void setTimeRange(BTimeRange v) { set(timeRange, v, null); }

  //endregion Property "timeRange"

  //region Property "daysOfWeek"

  /**
   * Slot for the <code>daysOfWeek</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#getDaysOfWeek
   * @see javax.baja.alarm.BAlarmRecipient#setDaysOfWeek
   */
  public static final Property daysOfWeek = newProperty(0, BDaysOfWeekBits.DEFAULT, null);

  /**
   * Get the <code>daysOfWeek</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#daysOfWeek
   */
  public BDaysOfWeekBits getDaysOfWeek() { return (BDaysOfWeekBits)get(daysOfWeek); }

  /**
   * Set the <code>daysOfWeek</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#daysOfWeek
   */
  public void setDaysOfWeek(BDaysOfWeekBits v) { set(daysOfWeek, v, null); }

  //endregion Property "daysOfWeek"

  //region Property "transitions"

  /**
   * Slot for the <code>transitions</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#getTransitions
   * @see javax.baja.alarm.BAlarmRecipient#setTransitions
   */
  public static final Property transitions = newProperty(0, BAlarmTransitionBits.ALL, null);

  /**
   * Get the <code>transitions</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#transitions
   */
  public BAlarmTransitionBits getTransitions() { return (BAlarmTransitionBits)get(transitions); }

  /**
   * Set the <code>transitions</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#transitions
   */
  public void setTransitions(BAlarmTransitionBits v) { set(transitions, v, null); }

  //endregion Property "transitions"

  //region Property "routeAcks"

  /**
   * Slot for the <code>routeAcks</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#getRouteAcks
   * @see javax.baja.alarm.BAlarmRecipient#setRouteAcks
   */
  public static final Property routeAcks = newProperty(0, true, null);

  /**
   * Get the <code>routeAcks</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#routeAcks
   */
  public boolean getRouteAcks() { return getBoolean(routeAcks); }

  /**
   * Set the <code>routeAcks</code> property.
   * @see javax.baja.alarm.BAlarmRecipient#routeAcks
   */
  public void setRouteAcks(boolean v) { setBoolean(routeAcks, v, null); }

  //endregion Property "routeAcks"

  //region Action "routeAlarmAck"

  /**
   * Slot for the <code>routeAlarmAck</code> action.
   * @see javax.baja.alarm.BAlarmRecipient#routeAlarmAck(BAlarmRecord arg)
   */
  public static final Action routeAlarmAck = newAction(4, new BAlarmRecord(), null);

  /**
   * Calls routeAlarmAck action.
   * @see javax.baja.alarm.BAlarmRecipient#routeAlarmAck
   */
  public void routeAlarmAck(BAlarmRecord arg) { invoke(routeAlarmAck, arg, null); }

  //endregion Action "routeAlarmAck"

  //region Action "routeAlarm"

  /**
   * Slot for the <code>routeAlarm</code> action.
   * Entry point for BAlarmClass's that send event to 
   * this recipient.
   * @see javax.baja.alarm.BAlarmRecipient#routeAlarm(BAlarmRecord arg)
   */
  public static final Action routeAlarm = newAction(8, new BAlarmRecord(), null);

  /**
   * Entry point for BAlarmClass's that send event to 
   * this recipient.
   * @see javax.baja.alarm.BAlarmRecipient#routeAlarm
   */
  public void routeAlarm(BAlarmRecord arg) { invoke(routeAlarm, arg, null); }

  //endregion Action "routeAlarm"

  //region Topic "newUnackedAlarm"

  /**
   * Slot for the <code>newUnackedAlarm</code> topic.
   * @see javax.baja.alarm.BAlarmRecipient#fireNewUnackedAlarm(BAlarmRecord event)
   */
  public static final Topic newUnackedAlarm = newTopic(4, null);

  /**
   * Fire an event for the <code>newUnackedAlarm</code> topic.
   * @see javax.baja.alarm.BAlarmRecipient#newUnackedAlarm
   */
  public void fireNewUnackedAlarm(BAlarmRecord event) { fire(newUnackedAlarm, event, null); }

  //endregion Topic "newUnackedAlarm"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecipient.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final static Logger logger = Logger.getLogger("alarm");

////////////////////////////////////////////////////////////////
// Entry points
////////////////////////////////////////////////////////////////

/**
 * Entry point for sending an alarm to 
 * this recipient.  Send the alarm along if it's 
 * accepted via the <code>accept()</code> method.
 * @see javax.baja.alarm.BAlarmRecipient#routeAlarm
 */
  public final void doRouteAlarm(BAlarmRecord alarmRecord)
  {
    // Records the filter rejects never reach handleAlarm. Subclasses cannot bypass this, because
    // the method is final.
    if (!accept(alarmRecord)) { return; }
    this.handleAlarm(alarmRecord);
  }
  
  
  public void doRouteAlarmAck(BAlarmRecord alarmRecord)
  {
    try
    {
      // The service is looked up on every ack rather than cached.
      BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      alarmService.doAckAlarm(alarmRecord);
    } 
    catch (ServiceNotFoundException e)
    {
      // Both failure paths only log and print the stack trace, so the ack is dropped and no
      // exception reaches the caller.
      logger.warning("BAlarmRecipient: cannot find AlarmService");
      e.printStackTrace();
    }
    catch (Exception e)
    {
      logger.warning("BAlarmRecipient: cannot resolve alarm source for: " + alarmRecord);
      e.printStackTrace();
    }
  }
  
/**
 * Handle an alarm.  This is generic abstract
 * method - derivations decide what type of
 * notify to use.  
 */
  public abstract void handleAlarm(BAlarmRecord alarmRecord);
  
/**
 * Get the names of the alarm classes whose alarm topic
 * is linked to this recipient.
 */
  public String[] getSubscribedAlarmClasses() { return getSubscribedAlarmClasses("alarm"); }

/**
 * Get the names of the alarm classes whose escalated alarm
 * topic of the given level is linked to this recipient.
 */
  public String[] getSubscribedEscalatedAlarmClasses(int escLevel)
  {
    // A level outside 1 to 3 yields an empty array. A valid level builds the topic slot name, for
    // example 2 becomes "escalatedAlarm2".
    if (escLevel < 1 || escLevel > 3) return new String[0];
    return getSubscribedAlarmClasses("escalatedAlarm" + escLevel);
  }

  private String[] getSubscribedAlarmClasses(String sourceSlotName)
  {
    ArrayList<String> classes = new ArrayList<String>();
    // Only properties that are links are visited.
    for (SlotCursor<Property> c = getProperties(); c.next(BLink.class);)
    {
      try
      {
        // Property should be a link
        BLink link = (BLink)c.get();
        // An inactive link is activated so that its source component can be resolved.
        if (!link.isActive()) link.activate();
        BComponent srcComp = link.getSourceComponent();
        
        // Check to see if this is a link directly to an alarmClass
        if (srcComp instanceof BAlarmClass && link.getSourceSlotName().equals(sourceSlotName))
          classes.add(srcComp.getName());
        
        // Check to see if the link is to a folder that points to an alarmClass
        else while (srcComp instanceof BIAlarmClassFolder)
        {
          // This walks a chain of folders, where each folder's composite topic mirror link leads
          // to the next source. The walk ends when the source is no longer a folder, or at the
          // first alarm class whose slot matches. A direct link to an alarm class on a different
          // slot adds nothing.
          BAlarmClassFolder folder = (BAlarmClassFolder)srcComp;
          String folderSlotName = link.getSourceSlotName();
          link = ((BCompositeTopic)(Object)folder.get(folderSlotName)).getMirror().link;
          srcComp = link.getSourceComponent();
          if (srcComp instanceof BAlarmClass && link.getSourceSlotName().equals(sourceSlotName))
          {
            classes.add(srcComp.getName());
            break;
          }
        }
      }
      catch (Exception ioe)
      {
        // A link that fails to resolve is logged and skipped, and the remaining links are still
        // examined.
        logger.log(Level.SEVERE, "alarm:BAlarmRecipient:getSubscribedAlarmClasses "+ ioe.getMessage(), ioe);
      }
    }
    
    // The array is sized exactly, so toArray fills it in place; with no links found it is empty.
    String[] array = new String[classes.size()];
    return classes.toArray(array);
  }

/**
 * <p>Check the alarm record against the days of week, time range,
 * transitions and routeAcks settings.</p>
 * @return true if rec passes the filter otherwise false.
 */
  public boolean accept(BAlarmRecord rec)
  {
    // The filter uses the record's own timestamp, not the current time, so a delayed record is
    // judged by when it happened.
    BAbsTime now = rec.getTimestamp();
    
    if (!getDaysOfWeek().includes(now.getWeekday()))
    {
      // not one of the approved days
      return false;
    }
    else if (!getTimeRange().includes(now))
    {
      return false;
    }
    else if (!getTransitions().includes(rec.getSourceState()))
    {
      // not one of the approved transitions
      return false;
    }
    else if (!getRouteAcks() && rec.isAcknowledged()) 
    {
      // acked record without a normal time
      if (rec.getNormalTime().isNull()) 
        return false;

      // returned to normal before it was acked
      else if (rec.getNormalTime().isBefore(rec.getAckTime())) 
        return false;
    }

    // When routeAcks is off, an acknowledged record gets here only if it has a normal time that is
    // not before its ack time. For example, acked at 10:00 and normal at 10:05 passes, while
    // normal at 9:55 is rejected.
    return true;
  }
  

  ////////////////////////////////////////////////////////////////
  // Misc Java
  ////////////////////////////////////////////////////////////////
  
  public String toString(Context cx) 
  {
    // An unmounted recipient has no name, so the type name is shown instead.
    if (isMounted()) return getName();
    return TYPE.getTypeName();
  }
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://icons/x16/alarm/alarmRecipient.png");
 
}
