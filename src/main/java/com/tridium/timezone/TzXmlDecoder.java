package com.tridium.timezone;

import java.io.IOException;

import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.DstRule;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

public class TzXmlDecoder {
  
////////////////////////////////////////////////////////////////
// TimeZone Parsing
////////////////////////////////////////////////////////////////

  /**
   * Parse an XML time zone definition into a time zone,
   * using the time zone cache.
   */
  public static BTimeZone getTimeZone(XElem zoneElem) throws IOException
  {
    return getTimeZone(zoneElem, true);
  }
    
  public static BTimeZone getTimeZone(XElem zoneElem, boolean useCache) throws IOException
  {
    BTimeZone zone = null;

    // build zone id
    String id = zoneElem.get("id");

    // The UTC offset is required; a missing attribute throws XException.
    int utcOffset = getRelTime("utcOffset", zoneElem, true);
    String stdName = id;
    String stdShort = id;
    String dstName = id;
    String dstShort = id;
    XElem displayElem = zoneElem.elem("display");
    if (displayElem != null)
    {
      stdName = displayElem.get("name", id);
      // The short name falls back to the full name, and the full name falls back to the id.
      stdShort = displayElem.get("short", stdName);
      // The DST name falls back to the id, not to the standard name.
      dstName = displayElem.get("dstName", id);
      dstShort = displayElem.get("dstShort", dstName);
    }

    XElem dstElem = zoneElem.elem("dst");
    // With no dst element the zone gets only an id and an offset, so display names are not used.
    if (dstElem == null)
    {
      if (useCache)
      {
        zone = BTimeZone.make(id, utcOffset);
      }
      else
      {
        zone = BTimeZone.makeIgnoringCache(id, utcOffset);
      }
    }
    else
    {
      int dstSavings = getRelTime("savings", dstElem, true);
      DstRule startRule = getRule("start", dstElem, true);
      DstRule endRule   = getRule("end", dstElem, true);
      if (useCache)
      {
        zone = BTimeZone.make(id, stdName, stdShort, 
                                  dstName, dstShort,
                                  utcOffset, dstSavings, startRule, endRule);
      }
      else
      {
        zone = BTimeZone.makeIgnoringCache(id, stdName, stdShort, 
                                           dstName, dstShort,
                                           utcOffset, dstSavings, startRule, endRule);
      }
    }
    return zone;
  }
  
  /**
   * Get a relative time in milliseconds from the specified
   * attribute.  A time can be either encoded in milliseconds
   * or as a float followed by 'h' for hours.  For example
   * the following two values are equivalent:  3600000, "1h".
   *
   * @param required if true throw an exception when the attribute
   *   is missing, otherwise return -1
   */
  public static int getRelTime(String name, XElem elem, boolean required)
  {
    String val = elem.get(name, null);
    if (val == null)
    {
      if (required)
      {
        throw new XException("Missing \"" + name + "\" attribute.", elem);
      }
      else
      {
        return -1;
      }
    }

    try
    {
      // hours to milliseconds
      if (val.endsWith("h"))
        return (int)(Float.parseFloat(val.substring(0, val.length()-1))*3.6E06F);
      else
        return Integer.parseInt(val);
    }
    catch (Exception e)
    {
      throw new XException("Invalid time format: " + val, elem);
    }
  }


  /**
   * Decode a rule from the specified element.
   *
   * @param name is the rule's element name
   * @param parent parent element
   * @param required true if the name is required
   * @return null if name is missing and not required
   */
  public static DstRule getRule(String name, XElem parent, boolean required) throws IOException
  {
    BTime time = null;
    int timeMode = -1;
    BMonth month = null;
    int day = 0;
    int dayMode = -1;
    int week = -1;
    BWeekday weekday = null;

    XElem ruleElem = parent.elem(name);
    if (ruleElem == null)
    {
      if (required)
        throw new XException("Missing \"" + name + "\" element.", parent);
      else
        return null;
    }

    // time
    String timeVal = ruleElem.get("time");
    // A space separates the time from an optional mode; with no space the mode is 0.
    int sep = timeVal.indexOf(' ');
    if (sep == -1)
    {
      time = parseTime(timeVal);
      timeMode = 0;
    }
    else
    {
      time = parseTime(timeVal.substring(0, sep));
      timeMode = DstRule.decodeTimeMode(timeVal.substring(sep+1));
    }

    // month
    String monthTxt = ruleElem.get("month");
    // Month and time attributes are read without a default, so they are expected to be present.
    month = (BMonth)BMonth.january.decodeFromString(monthTxt);

    // weekday
    String wdTxt = ruleElem.get("weekday", null);
    if (wdTxt != null)
    {
      weekday = (BWeekday)BWeekday.sunday.decodeFromString(wdTxt);
    }

    // week
    String weekTxt = ruleElem.get("week", null);
    if (weekTxt != null)
    {
      try
      {
        week = DstRule.decodeWeek(weekTxt);
      }
      catch(IllegalArgumentException e)
      {
        throw new XException("Invalid week specification: " + weekTxt, ruleElem);
      }
    }
    else week = -1;

    // day number/mode: 0 exact, 1 on or after, 2 on or before
    String dayTxt = ruleElem.get("day", null);
    if (dayTxt != null)
    {
      // Mode 1, "15...", means on or after day 15. Mode 2, "...15", means on or before day 15.
      if (dayTxt.endsWith("..."))
      {
        dayMode = 1;
        day = Integer.parseInt(dayTxt.substring(0, dayTxt.length()-3));
      }
      else if (dayTxt.startsWith("..."))
      {
        dayMode = 2;
        day = Integer.parseInt(dayTxt.substring(3));
      }
      else
      {
        dayMode = 0;
        day = Integer.parseInt(dayTxt);
      }
    }
    else dayMode = -1;

    // if day absent, week required
    if (dayMode == -1)
    {
      // With no day given, the rule is chosen by week and weekday and needs both.
      if (week == -1) throw new XException("Week is required if no day is specified.", ruleElem);
      if (weekday == null) throw new XException("Weekday is required if no day is specified.", ruleElem);
      return DstRule.makeWeekday(time, timeMode, week, weekday, month);
    }

    // at least a day
    if (dayMode == 0)
    {
      if (week != -1) throw new XException("\"week\" is not a valid attribute for exact day rules.", ruleElem);
      if (weekday != null) throw new XException("\"weekday\" is not a valid attribute for exact day rules.", ruleElem);
      return DstRule.makeExact(time, timeMode, month, day);
    }
    else if (dayMode == 1)
    {
      if (week != -1) throw new XException("\"week\" is not a valid attribute for \"on or after\" rules.", ruleElem);
      if (weekday == null) throw new XException("\"weekday\" is a required attribute for \"on or after\" rules.", ruleElem);
      return DstRule.makeOnOrAfter(time, timeMode, month, day, weekday);
    }
    else if (dayMode == 2)
    {
      if (week != -1) throw new XException("\"week\" is not a valid attribute for \"on or before\" rules.", ruleElem);
      if (weekday == null) throw new XException("\"weekday\" is a required attribute for \"on or before\" rules.", ruleElem);
      return DstRule.makeOnOrBefore(time, timeMode, month, day, weekday);
    }
    else
    {
      // Cannot be reached, since dayMode is only ever set to -1, 0, 1 or 2 above.
      throw new XException("Invalid day mode: " + dayMode, ruleElem);
    }
  }

  /**
   * Parse an ascii string formatted as hours:minutes, for example:
   * <pre>
   *   8:45
   *   13:30
   *   0:21
   * </pre>
   * Seconds are set to zero when the time is created.
   */
  public static BTime parseTime(String s)
  {
    // The input must contain a colon; without one, substring throws
    // StringIndexOutOfBoundsException.
    int colon = s.indexOf(':');
    int hour = Integer.parseInt(s.substring(0, colon));
    int minute = Integer.parseInt(s.substring(colon+1));
    return BTime.make(hour, minute, 0, 0);
  }
}
