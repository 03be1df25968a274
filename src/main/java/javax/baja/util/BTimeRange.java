package javax.baja.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeRange is a struct that is used to define
 * a time range.
 *
 */
public class BTimeRange
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Get the set of startTime property.
   */
  public BTime getStartTime() { return (BTime)get(startTime); }
  
  /**
   * Set the set of startTime property.
   */
  public void setStartTime(BTime newStartTime) { set(startTime, newStartTime, null); }

  /** 
   * The start time
   */
  public static final Property startTime = newProperty(0, BTime.make(0, 0, 0, 0), null);

  /**
   * Get the set of endTime property.
   */
  public BTime getEndTime() { return (BTime)get(endTime); }
  
  /**
   * Set the set of endTime property.
   */
  public void setEndTime(BTime newEndTime) { set(endTime, newEndTime, null); }

  /** 
   * The end time
   */
  public static final Property endTime = newProperty(0, BTime.make(0, 0, 0, 0), null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeRange.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BTimeRange() {}
  
  /**
   * Constructor for start/end.
   */
  public BTimeRange(BTime start, BTime end)
  {
    setStartTime(start);
    setEndTime(end);
  }

////////////////////////////////////////////////////////////////
// Query
////////////////////////////////////////////////////////////////
  
  /**
   * Does the time range include the specified time.
   */
  public boolean includes(BAbsTime time)
  {
    return test(time.getTimeOfDayMillis());
  }
  
  /**
   * Does the time range include the specified time.
   */
  public boolean includes(BTime time)
  {
    return test(time.getTimeOfDayMillis());
  }
  
  /**
   * Is this "all day" (start and end times are equal).
   */
  public boolean isAllDay()
  {
    // Equal start and end, including both at midnight, means the whole day; test also accepts
    // every time then, since start >= end.
    return getStartTime().equals(getEndTime());
  }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
  
  public String toString(Context ctx)
  {
    return getStartTime().toString(ctx) + " - " + getEndTime().toString(ctx);
  }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////
  
  private boolean test(long time)
  {
    // Only time of day counts; the date of an absolute time is ignored.
    long start = getStartTime().getTimeOfDayMillis();
    long end   = getEndTime().getTimeOfDayMillis();
    // midnight as end time means end of day
    if (end  == 0) end = 86400000L;
    
    // When start is later than end the range wraps past midnight: 22:00 to 06:00 includes 23:00
    // and 05:00. Both ends are inclusive.
    if (start < end)
      return (time >= start) && (time <= end);
    else
      return (time >= start) || (time <= end);
  }
}
