package javax.baja.weather.advisory;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherState;

/**
 * A single weather advisory held in a BAdvisoryContainer, which sits under a BCurrentConditions
 * inside a BWeatherReport. The update action and the expiry ticket both rely on that three-level
 * parent chain.
 */
@NiagaraType
/*
 The current status of the advisory.
 */
@NiagaraProperty(
  name = "status",
  type = "BStatus",
  defaultValue = "BStatus.alarm",
  flags = Flags.READONLY
)
/*
  A unique identifier of the advisory that remains the same over updated advisories.
   */
@NiagaraProperty(
  name = "id",
  type = "BValue",
  defaultValue = "BAdvisoryUrgency.unknown",
  flags = Flags.READONLY | Flags.HIDDEN
)
/*
  The time when this advisory was last updated.
   */
@NiagaraProperty(
  name = "lastUpdate",
  type = "BAbsTime",
  defaultValue = "BAbsTime.NULL",
  flags = Flags.READONLY
)
/*
  The urgency of the advisory.
   */
@NiagaraProperty(
  name = "urgency",
  type = "BStatusEnum",
  defaultValue = "new BStatusEnum(BAdvisoryUrgency.unknown)",
  flags = Flags.READONLY
)
/*
  The severity of the advisory.
   */
@NiagaraProperty(
  name = "severity",
  type = "BStatusEnum",
  defaultValue = "new BStatusEnum(BAdvisorySeverity.unknown)",
  flags = Flags.READONLY
)
/*
  The certainty of the advisory.
   */
@NiagaraProperty(
  name = "certainty",
  type = "BStatusEnum",
  defaultValue = "new BStatusEnum(BAdvisoryCertainty.unknown)",
  flags = Flags.READONLY
)
/*
  The time when the alert starts.
   */
@NiagaraProperty(
  name = "effective",
  type = "BAbsTime",
  defaultValue = "BAbsTime.DEFAULT", 
  flags = Flags.READONLY
)
/*
  The time when the alert expires.
   */
@NiagaraProperty(
  name = "expires",
  type = "BAbsTime",
  defaultValue = "BAbsTime.DEFAULT", 
  flags = Flags.READONLY
)
/*
  A short summary of the weather alert.
   */
@NiagaraProperty(
  name = "weatherSummary",
  type = "BStatusString",
  defaultValue = "new BStatusString(\"\")", 
  flags = Flags.READONLY
)
/*
  The weather state of the advisory.
   */
@NiagaraProperty(
  name = "state",
  type = "BStatusEnum",
  defaultValue = "new BStatusEnum(BWeatherState.unknown, BStatus.alarm)",
  flags = Flags.READONLY
)
/*
  A detailed summary of the weather alert.
   */
@NiagaraProperty(
  name = "description",
  type = "BStatusString",
  defaultValue = "new BStatusString(\"\")", 
  flags = Flags.READONLY,
  facets = {@Facet(name="multiLine", value="BBoolean.TRUE")}
)
/*
  Instructions on what to do to prepare for the alert.
   */
@NiagaraProperty(
  name = "instructions",
  type = "BStatusString",
  defaultValue = "new BStatusString(\"\")", 
  flags = Flags.READONLY,
  facets = {@Facet(name="multiLine", value="BBoolean.TRUE")}
)
/*
Retrieve a weather report.
*/
@NiagaraAction(
  name = "update",
  flags = Flags.ASYNC
)
public class BAdvisory extends BComponent implements BIComparable, BIStatus 
{  
  ////////////////////////////////////////////////////////////////
  // Property "status"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code status} property.
   * The current status of the advisory.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(Flags.READONLY, BStatus.alarm, null);
  
  /**
   * Get the {@code status} property.
   * The current status of the advisory.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the {@code status} property.
   * The current status of the advisory.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "id"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code id} property.
   * A unique identifier of the advisory that remains the same over updated advisories.
   * @see #getId
   * @see #setId
   */
  public static final Property id = newProperty(Flags.READONLY | Flags.HIDDEN, BAdvisoryUrgency.unknown, null);
  
  /**
   * Get the {@code id} property.
   * A unique identifier of the advisory that remains the same over updated advisories.
   * @see #id
   */
  public BValue getId() { return get(id); }
  
  /**
   * Set the {@code id} property.
   * A unique identifier of the advisory that remains the same over updated advisories.
   * @see #id
   */
  public void setId(BValue v) { set(id, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "lastUpdate"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code lastUpdate} property.
   * The time when this advisory was last updated.
   * @see #getLastUpdate
   * @see #setLastUpdate
   */
  public static final Property lastUpdate = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  
  /**
   * Get the {@code lastUpdate} property.
   * The time when this advisory was last updated.
   * @see #lastUpdate
   */
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  
  /**
   * Set the {@code lastUpdate} property.
   * The time when this advisory was last updated.
   * @see #lastUpdate
   */
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "urgency"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code urgency} property.
   * The urgency of the advisory.
   * @see #getUrgency
   * @see #setUrgency
   */
  public static final Property urgency = newProperty(Flags.READONLY, new BStatusEnum(BAdvisoryUrgency.unknown), null);
  
  /**
   * Get the {@code urgency} property.
   * The urgency of the advisory.
   * @see #urgency
   */
  public BStatusEnum getUrgency() { return (BStatusEnum)get(urgency); }
  
  /**
   * Set the {@code urgency} property.
   * The urgency of the advisory.
   * @see #urgency
   */
  public void setUrgency(BStatusEnum v) { set(urgency, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "severity"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code severity} property.
   * The severity of the advisory.
   * @see #getSeverity
   * @see #setSeverity
   */
  public static final Property severity = newProperty(Flags.READONLY, new BStatusEnum(BAdvisorySeverity.unknown), null);
  
  /**
   * Get the {@code severity} property.
   * The severity of the advisory.
   * @see #severity
   */
  public BStatusEnum getSeverity() { return (BStatusEnum)get(severity); }
  
  /**
   * Set the {@code severity} property.
   * The severity of the advisory.
   * @see #severity
   */
  public void setSeverity(BStatusEnum v) { set(severity, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "certainty"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code certainty} property.
   * The certainty of the advisory.
   * @see #getCertainty
   * @see #setCertainty
   */
  public static final Property certainty = newProperty(Flags.READONLY, new BStatusEnum(BAdvisoryCertainty.unknown), null);
  
  /**
   * Get the {@code certainty} property.
   * The certainty of the advisory.
   * @see #certainty
   */
  public BStatusEnum getCertainty() { return (BStatusEnum)get(certainty); }
  
  /**
   * Set the {@code certainty} property.
   * The certainty of the advisory.
   * @see #certainty
   */
  public void setCertainty(BStatusEnum v) { set(certainty, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "effective"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code effective} property.
   * The time when the alert starts.
   * @see #getEffective
   * @see #setEffective
   */
  public static final Property effective = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
  
  /**
   * Get the {@code effective} property.
   * The time when the alert starts.
   * @see #effective
   */
  public BAbsTime getEffective() { return (BAbsTime)get(effective); }
  
  /**
   * Set the {@code effective} property.
   * The time when the alert starts.
   * @see #effective
   */
  public void setEffective(BAbsTime v) { set(effective, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "expires"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code expires} property.
   * The time when the alert expires.
   * @see #getExpires
   * @see #setExpires
   */
  public static final Property expires = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
  
  /**
   * Get the {@code expires} property.
   * The time when the alert expires.
   * @see #expires
   */
  public BAbsTime getExpires() { return (BAbsTime)get(expires); }
  
  /**
   * Set the {@code expires} property.
   * The time when the alert expires.
   * @see #expires
   */
  public void setExpires(BAbsTime v) { set(expires, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "weatherSummary"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code weatherSummary} property.
   * A short summary of the weather alert.
   * @see #getWeatherSummary
   * @see #setWeatherSummary
   */
  public static final Property weatherSummary = newProperty(Flags.READONLY, new BStatusString(""), null);
  
  /**
   * Get the {@code weatherSummary} property.
   * A short summary of the weather alert.
   * @see #weatherSummary
   */
  public BStatusString getWeatherSummary() { return (BStatusString)get(weatherSummary); }
  
  /**
   * Set the {@code weatherSummary} property.
   * A short summary of the weather alert.
   * @see #weatherSummary
   */
  public void setWeatherSummary(BStatusString v) { set(weatherSummary, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "state"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code state} property.
   * The weather state of the advisory.
   * @see #getState
   * @see #setState
   */
  public static final Property state = newProperty(Flags.READONLY, new BStatusEnum(BWeatherState.unknown, BStatus.alarm), null);
  
  /**
   * Get the {@code state} property.
   * The weather state of the advisory.
   * @see #state
   */
  public BStatusEnum getState() { return (BStatusEnum)get(state); }
  
  /**
   * Set the {@code state} property.
   * The weather state of the advisory.
   * @see #state
   */
  public void setState(BStatusEnum v) { set(state, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "description"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code description} property.
   * A detailed summary of the weather alert.
   * @see #getDescription
   * @see #setDescription
   */
  public static final Property description = newProperty(Flags.READONLY, new BStatusString(""), BFacets.make("multiLine", BBoolean.TRUE));
  
  /**
   * Get the {@code description} property.
   * A detailed summary of the weather alert.
   * @see #description
   */
  public BStatusString getDescription() { return (BStatusString)get(description); }
  
  /**
   * Set the {@code description} property.
   * A detailed summary of the weather alert.
   * @see #description
   */
  public void setDescription(BStatusString v) { set(description, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "instructions"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code instructions} property.
   * Instructions on what to do to prepare for the alert.
   * @see #getInstructions
   * @see #setInstructions
   */
  public static final Property instructions = newProperty(Flags.READONLY, new BStatusString(""), BFacets.make("multiLine", BBoolean.TRUE));
  
  /**
   * Get the {@code instructions} property.
   * Instructions on what to do to prepare for the alert.
   * @see #instructions
   */
  public BStatusString getInstructions() { return (BStatusString)get(instructions); }
  
  /**
   * Set the {@code instructions} property.
   * Instructions on what to do to prepare for the alert.
   * @see #instructions
   */
  public void setInstructions(BStatusString v) { set(instructions, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Action "update"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code update} action.
   * Retrieve a weather report.
   * @see #update()
   */
  public static final Action update = newAction(Flags.ASYNC, null);
  
  /**
   * Invoke the {@code update} action.
   * Retrieve a weather report.
   * @see #update
   */
  public void update() { invoke(update, null, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override 
  public Type getType() { return TYPE; }

  /**
   * This variable contains an instance of the type
   */
  public static final Type TYPE = Sys.loadType(BAdvisory.class);
  
  // The weather icon with a warning badge, shared by every advisory so that all of them look alike
  // in the tree.
  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make(BIcon.make("module://weather/icons/weather.png"), BIcon.make("module://icons/x16/badges/warning.png"));

//////////////////////////////////////////////////////////////////
// Constructor / Constants / Variables
//////////////////////////////////////////////////////////////////
 
 /**
  * BAdvisory Constructor
  */
 public BAdvisory() {}

 // Ticket for the update action scheduled at the expires time. It is only replaced or cancelled
 // here, and it is not persisted.
 Clock.Ticket expiresTicket;

 // Asks the owning weather report to refresh every advisory. The casts throw ClassCastException,
 // and a missing parent throws NullPointerException, when the advisory is not under a container,
 // conditions and report in that order.
 public void doUpdate() {
   // first navigate upwards to BWeatherReport
   BAdvisoryContainer advisoryContainer = (BAdvisoryContainer)getParent();
   BCurrentConditions currentConditions = (BCurrentConditions)advisoryContainer.getParent();
   BWeatherReport weatherReport = (BWeatherReport)currentConditions.getParent();
   weatherReport.updateWeatherReport();
 }
    
  // Keeps the expiry ticket in line with the expires property and pushes alarm-related status bits
  // down to child status values.
  @Override
  public void changed(Property property, Context context)
  {
    // Changes made while the component is not running, such as decoding during load, are skipped.
    // started() schedules the ticket once the component runs.
    if (!isRunning()) return;
    if (property.equals(expires))
    {
      // Cancels any pending ticket first, so that a changed expires time never leaves two updates
      // scheduled.
      if (expiresTicket != null && !expiresTicket.isExpired()) expiresTicket.cancel();
      // A null expires time means no expiry, so nothing is scheduled. NotRunningException is
      // ignored because started() will schedule again.
      try { if(!getExpires().isNull()) expiresTicket = Clock.schedule(this, getExpires(), update, null); }
      catch (NotRunningException nre) { }
    }
    // propagate status changes to child status values
    else if (property.equals(status))
    {
      // Only direct children that are BStatusValue are touched, for example urgency, severity,
      // state and summary.
      BStatusValue[] values = getChildren(BStatusValue.class);
      for(BStatusValue value : values) 
      {
        // keep the child's own 0x48 bits and take the 0x16 bits from this status
        value.setStatus(BStatus.make(
          value.getStatus().getBits() & 0x48
          | getStatus().getBits() & 0x16));
      }
    }
    // The superclass is notified last, after the ticket and child statuses have been brought up to
    // date.
    super.changed(property, context);
  }

  /**
   * Start up the component.
   */
  @Override
  public void started()
  {
	// Cancels a ticket left over from an earlier run before scheduling a new one for the current
	// expires time.
	if(expiresTicket != null && !expiresTicket.isExpired()) expiresTicket.cancel();
    // When the expires time has already passed, scheduling is left to Clock; that an update then
    // fires soon after is not shown here.
    if(!getExpires().isNull()) expiresTicket = Clock.schedule(this, getExpires(), update, null);
  }

  /**
   * Stop the component.
   */
  @Override  
  public void stopped()
  { 
    // Stops a pending update from firing on a component that is no longer running.
    if(expiresTicket != null && !expiresTicket.isExpired()) expiresTicket.cancel();
  }

  // Orders by urgency ordinal, where a lower ordinal (immediate = 0) sorts first, and then by
  // later effective time first.
  public int compareTo(Object obj)
  {
    // Anything that is not a BAdvisory compares as equal, so mixed arrays do not throw.
    if (!(obj instanceof BAdvisory)) { return 0; }

    // first compare urgency
    int res = getUrgency().getValue().compareTo(
      ((BAdvisory)obj).getUrgency().getValue());
    // Urgency decides the order first. For example, immediate (0) comes before future (2) whatever
    // their effective times.
    if (res != 0) return res;

    // if same urgency compare effective times
    return ((BAdvisory)obj).getEffective().compareTo(getEffective());
  }
}
