package javax.baja.weather.advisory;

import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.SortUtil;
import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;

/**
 * Vector of BAdvisory children that raises one offnormal alarm for each new advisory and returns
 * alarms to normal when the last advisory is removed. It must be placed directly under a
 * BCurrentConditions.
 */
@NiagaraType
/*
 The current status of the advisories.
 */
@NiagaraProperty(
  name = "status",
  type = "BStatus",
  defaultValue = "BStatus.ok",
  flags = Flags.READONLY | Flags.TRANSIENT
)
/*
 This property is the on/off switch for alarm generation.
 */
@NiagaraProperty(
  name = "alarmEnable",
  type = "boolean",
  defaultValue = "true"
)
/*
 Defines the alarm class as well as the from to / text format 
 strings to create the correct AlarmData.
 */
@NiagaraProperty(
  name = "alarmProperties",
  type = "BAdvisoryAlarmSourceInfo",
  defaultValue = "new BAdvisoryAlarmSourceInfo()"
)
public class BAdvisoryContainer extends BVector implements BIAlarmSource
{
  ////////////////////////////////////////////////////////////////
  // Property "status"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code status} property.
   * The current status of the advisories.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  
  /**
   * Get the {@code status} property.
   * The current status of the advisories.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the {@code status} property.
   * The current status of the advisories.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "alarmEnable"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarmEnable} property.
   * This property is the on/off switch for alarm generation.
   * @see #getAlarmEnable
   * @see #setAlarmEnable
   */
  public static final Property alarmEnable = newProperty(0, true, null);
  
  /**
   * Get the {@code alarmEnable} property.
   * This property is the on/off switch for alarm generation.
   * @see #alarmEnable
   */
  public boolean getAlarmEnable() { return getBoolean(alarmEnable); }
  
  /**
   * Set the {@code alarmEnable} property.
   * This property is the on/off switch for alarm generation.
   * @see #alarmEnable
   */
  public void setAlarmEnable(boolean v) { setBoolean(alarmEnable, v, null); }

  
  ////////////////////////////////////////////////////////////////
  // Property "alarmProperties"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarmProperties} property.
   * Defines the alarm class as well as the from to / text format 
   * strings to create the correct AlarmData.
   * @see #getAlarmProperties
   * @see #setAlarmProperties
   */
  public static final Property alarmProperties = newProperty(0, new BAdvisoryAlarmSourceInfo(), null);
  
  /**
   * Get the {@code alarmProperties} property.
   * Defines the alarm class as well as the from to / text format 
   * strings to create the correct AlarmData.
   * @see #alarmProperties
   */
  public BAdvisoryAlarmSourceInfo getAlarmProperties() { return (BAdvisoryAlarmSourceInfo)get(alarmProperties); }
  
  /**
   * Set the {@code alarmProperties} property.
   * Defines the alarm class as well as the from to / text format 
   * strings to create the correct AlarmData.
   * @see #alarmProperties
   */
  public void setAlarmProperties(BAdvisoryAlarmSourceInfo v) { set(alarmProperties, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override 
  public Type getType() { return TYPE; }

  /**
   * This variable contains an instance of the type
   */
  public static final Type TYPE = Sys.loadType(BAdvisoryContainer.class);
  
  /**
   * The same badged icon as BAdvisory.
   */
  @Override
  public BIcon getIcon(){ return icon; }
  private static final BIcon icon = BIcon.make(BIcon.make("module://weather/icons/weather.png"), BIcon.make("module://icons/x16/badges/warning.png"));
  
  /**
   * Shown in the nav tree so that the advisories can be browsed.
   */
  @Override
  public boolean isNavChild() { return true; }
  
  /**
   * Built during field initialisation with the default alarm class. advisory() resets the class
   * before each alarm so that later edits to it take effect.
   */
  private AlarmSupport support = new AlarmSupport(this, getAlarmProperties().getAlarmClass());
  
//////////////////////////////////////////////////////////////////
// Constructor / Constants / Variables
//////////////////////////////////////////////////////////////////
 
 /**
  * BAdvisoryContainer Constructor
  */
 public BAdvisoryContainer() {}

 /**
  * status is transient, so it is recomputed from the children at startup.
  */
 @Override
 public void started()
 {
   // set to alarm state if at least one alert exists
   if(getChildren(BAdvisory.class).length > 0)
	 setStatus(BStatus.alarm);
   else
	 setStatus(BStatus.ok);
 }
 
 ////////////////////////////////////////////////////////////////
 // Alarming
 ////////////////////////////////////////////////////////////////
 
 public BBoolean ackAlarm(BAlarmRecord alarm)
 {
    // Any failure is reported as not acknowledged rather than thrown to the caller.
    try { return BBoolean.make(support.ackAlarm(alarm)); }
    catch(Exception e) { e.printStackTrace(); return BBoolean.make(false); }
 }

 /**
  * Adds a new advisory, or updates the one with the same id, then marks the conditions and the
  * report as in alarm. An alarm is raised only when a new advisory is added.
  */
 public void advisory(BAdvisory advisory)
 {
  // Matching by id lets an updated advisory replace its earlier version instead of being added
  // twice.
  BAdvisory existingAdvisory = getAdvisory(advisory.getId());
  if(existingAdvisory == null)
  {
    // add the new advisory as a container slot
    add("advisory?", advisory, Flags.READONLY);

    // add the summary as a display name
    BNameMap nameMap = (BNameMap)get("displayNames");
    // The first advisory creates the hidden display-name map; later advisories extend it.
    if(nameMap == null)
    {
      // The display name is the advisory's summary. Because the name is read after add(), it is
      // the unique name that add() assigned from "advisory?".
      HashMap<String, BFormat> map = new HashMap<String, BFormat>();
      map.put(advisory.getName(), BFormat.make(advisory.getWeatherSummary().getValue()));
      add("displayNames", BNameMap.make(map), Flags.HIDDEN);
    }
    else
    {
      // update the map with the next advisory
      nameMap = BNameMap.make(nameMap, advisory.getName(), 
          BFormat.make(advisory.getWeatherSummary().getValue()));
      set("displayNames", nameMap);
    }

    // check if alarms are enabled
    if(getAlarmEnable())
    {
      // generate the alarm data
      BFacets facets = getAlarmProperties().makeAlarmData(BSourceState.offnormal);      
      // The alarm data carries the advisory fields under the same names as BAdvisory's slots, so
      // that consumers can read them by slot name.
      facets = BFacets.make(facets, BAdvisory.state.getName(), advisory.getState().toDataValue());
      facets = BFacets.make(facets, BAdvisory.description.getName(), BString.make(advisory.getDescription().getValue()));
      facets = BFacets.make(facets, BAdvisory.instructions.getName(), BString.make(advisory.getInstructions().getValue()));
      
      // Enum values are stored as data values (their tags) rather than as the status wrappers.
      facets = BFacets.make(facets, BAdvisory.urgency.getName(), advisory.getUrgency().getValueValue().toDataValue());
      facets = BFacets.make(facets, BAdvisory.severity.getName(), advisory.getSeverity().getValueValue().toDataValue());
      facets = BFacets.make(facets, BAdvisory.certainty.getName(), advisory.getCertainty().getValueValue().toDataValue());
      facets = BFacets.make(facets, BAdvisory.expires.getName(), advisory.getExpires());
      // msgText holds the short summary, which is why the format texts in BAdvisoryAlarmSourceInfo
      // are empty.
      facets = BFacets.make(facets, "msgText", BString.make(advisory.getWeatherSummary().getValue()));
      
      // fire the alarm for advisory
      try 
      { 
        // Picks up the current alarm class, because support was built with the default one.
        support.setAlarmClass(getAlarmProperties().getAlarmClass());
        // Failures are only logged, so the advisory is still added when no alarm can be raised.
        support.newOffnormalAlarm(facets); 
      }
      catch (Exception e) 
      {
        BWeatherService.log.log(Level.SEVERE, "Unable to create weather advisory alarm.", e);
      }
    }
  }
  else
  {
    // update the existing advisory
    existingAdvisory.copyFrom(advisory);
  }
  
  // set the status flags for appropriate slots that holds this advisory container
  
  // set current conditions as in alarm
  BCurrentConditions currentConditions = (BCurrentConditions)getParent();
  // The state's status is derived from the conditions' status after it has been set, so the two
  // stay in step.
  currentConditions.setStatus(BStatus.makeAlarm(currentConditions.getStatus(), true));
  currentConditions.getState().setStatus(BStatus.makeAlarm(currentConditions.getStatus(), true));

  // set weather report as in alarm
  BWeatherReport weatherReport = (BWeatherReport)currentConditions.getParent();
  // The alarm bit is set on the existing status, so other bits stay as they are.
  weatherReport.setStatus(BStatus.makeAlarm(weatherReport.getStatus(), true));
 }
 
 /**
  * Marks the ancestors as in alarm when an advisory is added at runtime, whatever way it was
  * added, and always refreshes the container's own status.
  */
 @Override
 public void added(Property property, Context context)
 {
   // Only when running, because the parent chain may not be built yet during load.
   if(isRunning() && property.getType().is(BAdvisory.TYPE))
   {
     // set current conditions as in alarm
     BCurrentConditions currentConditions = (BCurrentConditions)getParent();
     currentConditions.setStatus(BStatus.makeAlarm(currentConditions.getStatus(), true));
     currentConditions.getState().setStatus(BStatus.makeAlarm(currentConditions.getStatus(), true));

     // set weather report as in alarm
     BWeatherReport weatherReport = (BWeatherReport)currentConditions.getParent();
     weatherReport.setStatus(BStatus.makeAlarm(weatherReport.getStatus(), true));
   }
   
   // set to alarm state if at least one alert exists
   if(getChildren(BAdvisory.class).length > 0)
	 setStatus(BStatus.alarm);
   else
	 setStatus(BStatus.ok);
 }
 
 /**
  * Runs when a child is removed. Alarms return to normal only once no advisories remain, and the
  * ancestors' alarm bit then follows whether any are left.
  */
 @Override
 public void removed(Property property, BValue oldValue, Context context)
 {
   if(isRunning() && property.getType().is(BAdvisory.TYPE))
   {
     // With several advisories there is a single toNormal for all of them; it fires only when the
     // last one goes.
     if(getAlarmEnable() && getChildren(BAdvisory.class).length == 0)
     {
       try { support.toNormal(context); }
       catch (Exception e) 
       { 
         BWeatherService.log.log(Level.SEVERE, "Unable to return advisory alarms to normal.", e);
       }
     }
     // The children are counted after the removal, so removing the last advisory gives false.
     boolean inAlarm = getChildren(BAdvisory.class).length > 0;
     
     // set current conditions as not in alarm
     BCurrentConditions currentConditions = (BCurrentConditions)getParent();
     currentConditions.setStatus(BStatus.makeAlarm(currentConditions.getStatus(), inAlarm));
     currentConditions.getState().setStatus(BStatus.makeAlarm(currentConditions.getStatus(), inAlarm));
   
     // set weather report as not in alarm
     BWeatherReport weatherReport = (BWeatherReport)currentConditions.getParent();
     weatherReport.setStatus(BStatus.makeAlarm(weatherReport.getStatus(), inAlarm));
   }
 
   // set to alarm state if at least one alert exists
   if(getChildren(BAdvisory.class).length > 0)
	 setStatus(BStatus.alarm);
   else
	 setStatus(BStatus.ok);
 }
 
 /**
  * lease() makes sure the children are loaded before they are counted when this is read remotely.
  */
 public boolean hasAdvisories()
 {
   lease();
   return getChildren(BAdvisory.class).length > 0;
 }
 
 public int getAdvisoryCount()
 {
   lease();
   return getChildren(BAdvisory.class).length;
 }
 
 /**
  * Returns the advisory with the latest effective time, or null when there are none. lease(2)
  * loads the children and their slots.
  */
 public BAdvisory getMostRecent()
 {
   lease(2);
   BAdvisory[] advisories = getChildren(BAdvisory.class);
   if(advisories.length > 0)
   {
     // Both arguments are the same array, so the advisories are sorted in place.
     SortUtil.sort(advisories, advisories, new Comparator() 
     {
        public int compare(Object o1, Object o2) 
        { 
      	  // newer advisories to the front (descending order)
          BAdvisory a = (BAdvisory)o1, b = (BAdvisory)o2;
          return b.getEffective().compareTo(a.getEffective());
        }
     });
     return advisories[0];
   }

   return null;
 }    

 /**
  * Returns the advisory with the lowest urgency ordinal (immediate = 0), with ties going to the
  * most recent; null when there are none.
  */
 public BAdvisory getMostUrgent()
 {
   lease(2);
	BAdvisory[] advisories = getChildren(BAdvisory.class);
	if(advisories.length > 0)
	{
	  SortUtil.sort(advisories, advisories, new Comparator() 
	  {
	     public int compare(Object o1, Object o2) 
	     { 
	    	// more immediate urgencies to the front (ascending order) then most recent
	    	BAdvisory a = (BAdvisory)o1, b = (BAdvisory)o2;
	    	int res = a.getUrgency().getValue().compareTo(b.getUrgency().getValue());
	    	if (res != 0) return res;
	    	
	    	// compare effective times
	    	return b.getEffective().compareTo(a.getEffective());	    	  
	     }
	  });
	  return advisories[0];
	}

	return null;
 }    

 /**
  * Returns the advisory with the lowest severity ordinal (extreme = 0), with ties going to the
  * most recent; null when there are none.
  */
 public BAdvisory getMostSevere()
 {
   lease(2);
	BAdvisory[] advisories = getChildren(BAdvisory.class);
	if(advisories.length > 0)
	{
	  SortUtil.sort(advisories, advisories, new Comparator() 
	  {
	     public int compare(Object o1, Object o2) 
	     { 
	    	// more severe then most recent
	    	BAdvisory a = (BAdvisory)o1, b = (BAdvisory)o2;
	    	int res = a.getSeverity().getValue().compareTo(b.getSeverity().getValue());
	    	if (res != 0) return res;
	    	
	    	// compare effective times
	    	return b.getEffective().compareTo(a.getEffective());
	     }
	  });
	  return advisories[0];
	}

	return null;
 }    

 /**
  * Returns the advisory with the lowest certainty ordinal (observed = 0). Ties are not broken by
  * time.
  */
 public BAdvisory getMostCertain()
 {
   lease(2);
	BAdvisory[] advisories = getChildren(BAdvisory.class);
	if(advisories.length > 0)
	{
	  SortUtil.sort(advisories, advisories, new Comparator() 
	  {
	     public int compare(Object o1, Object o2) 
	     { 
	    	// more certain 
	    	BAdvisory a = (BAdvisory)o1, b = (BAdvisory)o2;
	    	return a.getCertainty().getValue().compareTo(b.getCertainty().getValue());
	     }
	  });
	  return advisories[0];
	}

	return null;
 }
 
 /**
  * Linear search by id with equals(). It returns the first match, or null when none matches.
  */
 public BAdvisory getAdvisory(BValue advisoryId)
 {
	 BAdvisory[] advisories = getChildren(BAdvisory.class);
	 for(BAdvisory a : advisories)
		 if(a.getId().equals(advisoryId))
			 return a;
	 return null;
 }
}
