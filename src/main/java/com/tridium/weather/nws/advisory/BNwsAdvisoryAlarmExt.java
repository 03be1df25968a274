/*
 * Fetches National Weather Service advisory feeds for a station's zone and keeps the advisory
 * container of the grandparent weather report's current conditions in step with them.
 * getAdvisories builds the zone feed URI from the parent provider and reads it through FeedReader.
 * If the read fails, existing advisories are marked stale and kept. Otherwise each feed entry that
 * has an urgency leads to a second fetch of its linked detail document, which fills a new
 * BAdvisory that is handed to the container. Any advisory not stamped with this run's timestamp is
 * then removed. The parent must be a BNwsWeatherProvider and the grandparent a BWeatherReport, or
 * the casts throw.
 */
package com.tridium.weather.nws.advisory;

import com.tridium.weather.nws.BNwsWeatherProvider;
import com.tridium.weather.nws.FeedReader;
import com.tridium.weather.nws.NwsStationList;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BajaException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;
import javax.baja.weather.BWeatherState;
import javax.baja.weather.advisory.BAdvisory;
import javax.baja.weather.advisory.BAdvisoryCertainty;
import javax.baja.weather.advisory.BAdvisoryContainer;
import javax.baja.weather.advisory.BAdvisorySeverity;
import javax.baja.weather.advisory.BAdvisoryUrgency;
import javax.baja.xml.XElem;

/**
 * This is a weather advisory source for the nws provider.
 */
public class BNwsAdvisoryAlarmExt
  extends BComponent
{
  /**
   * Slot for {@link #getEnabled() enabled}.
   */
  public static final Property enabled = newProperty(0, true, null);
  
  /**
   * Enable this if the station to which this argument belongs provides weather report advisory information
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /**
   * Enable this if the station to which this argument belongs provides weather report advisory information
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /**
   * Slot for {@link #getAdvisoryZone() advisoryZone}.
   */
  public static final Property advisoryZone = newProperty(4, BString.DEFAULT.toString(), null);
  
  public String getAdvisoryZone() { return getString(advisoryZone); }
  
  public void setAdvisoryZone(String v) { setString(advisoryZone, v, null); }

//////////////////////////////////////////////////////////////////
// BObject Methods
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNwsAdvisoryAlarmExt.class);
  
  /**
   * Redirect limit passed to FeedReader on every fetch, for both the zone feed and each detail
   * document.
   */
  final static int MAX_REDIRECTS = 5;

// Returns the advisory feed for the zone of the specified NWS Weather Station.
  XElem getFeed(NwsStationList.Station station)
    throws Exception
  {
	// Provider settings come from the parent, so this throws ClassCastException if the component
	// sits under any other type.
	BNwsWeatherProvider provider = (BNwsWeatherProvider)getParent();
	
    // Appends the station zone as the x query parameter to the provider's advisories path, e.g.
    // zone Z1 gives path + "wwaatmget.php?x=Z1".
    String uri = provider.getAdvisoriesPath() + "wwaatmget.php?x=" + station.zone;

	return getFeed(station, provider.getAdvisoriesServer(), uri);
  }

// Returns the advisory feed for the specified NWS Weather Station with specified URI.
  XElem getFeed(NwsStationList.Station station, String host, String uri)
    throws Exception
  {
    // Callers that don't choose get an iCast flag of true.
    return getFeed(station, host, uri, true);
  }

// Returns the advisory feed for the specified NWS Weather Station with specified URI and iCast flag.
  XElem getFeed(NwsStationList.Station station, String host, String uri, boolean default_iCast)
    throws Exception
  {
    try
    {
      return FeedReader.getFeed(
      host,
      uri,
      MAX_REDIRECTS,
      default_iCast);
    }
    catch (IOException e)
    {
      // Only IOException is wrapped here; any other exception from FeedReader passes through
      // unchanged.
      throw new BajaException("Unable to get NWS Advisory Feed", e);
    }
  }
  
  public void getAdvisories(BNwsWeatherProvider provider, BCurrentConditions cw, NwsStationList.Station station)
    throws Exception
  {
    // When disabled, existing advisories are left exactly as they are, with no stale marking or
    // removal.
    if (!getEnabled())
    {
      return;
    }
    
    // With no zone, only advisoryZone is reset; no feed is fetched and existing advisories keep
    // their status.
    if (station.zone == null || station.zone.isEmpty())
    {
      setAdvisoryZone(BString.DEFAULT.toString());
    }
    else
    {
      XElem root;
  
      try
      {
        root = getFeed(station);
        
        // A successful zone fetch clears the stale flag on every existing advisory before parsing,
        // undoing any stale marking left by an earlier failed fetch.
        for (BAdvisory advisory : ((BWeatherReport)getParent().getParent()).getCurrent().getAdvisories().getChildren(BAdvisory.class))
        {
          advisory.setStatus(BStatus.makeStale(advisory.getStatus(), false));
        }
          
      }
      catch (Exception e)
      {
        // On failure, advisories are kept but flagged stale, and the method returns before the
        // removal step.
        BWeatherService.log.log(Level.WARNING, "Unable to load advisories for zone " + station.zone, e);

        for (BAdvisory advisory : ((BWeatherReport)getParent().getParent()).getCurrent().getAdvisories().getChildren(BAdvisory.class))
        {
          advisory.setStatus(BStatus.makeStale(advisory.getStatus(), true));
        }

        return;
      }
     
      // Collect the advisory entries of the feed
      XElem[] advisoriesXml = root.elems("entry");
      // One timestamp is shared by every advisory built in this pass, so the removal loop can tell
      // which advisories this pass did not touch.
      BAbsTime updateTime = BAbsTime.now();
      for (XElem advisoryXml : advisoriesXml)
      {
        // See if the entry has an urgency, if not we can't use this entry
        try
        {
          // Entries without an urgency element are skipped entirely and create no advisory.
          if (advisoryXml.elem("urgency") != null)
          {
            BAdvisory advisory = new BAdvisory();
            advisory.getUrgency().setValue(BAdvisoryUrgency.make(advisoryXml.elem("urgency").string().toLowerCase()));
            advisory.setLastUpdate(updateTime);
            URL url = new URL(advisoryXml.elem("link").get("href"));
            // The entry's link href is split into host and path?query so the detail document goes
            // through the same FeedReader path, with the same redirect limit.
            XElem alarmRoot = getFeed(station, url.getHost(), url.getPath() + '?' + url.getQuery());
          
            try
            {
              XElem alarmInfo = alarmRoot.elem("info");
              
              if (alarmInfo != null)
              {
            
                // Alerts whose status is not Actual or whose scope is not Public are skipped by
                // continue and never added. A detail document with no info element is still added,
                // carrying only urgency and lastUpdate.
                if (!alarmRoot.elem("status").string().equals("Actual") || !alarmRoot.elem("scope").string().equals("Public"))
                {
                  continue;
                }
                
                advisory.setId(BString.make(alarmRoot.elem("identifier").string()));
                advisory.getWeatherSummary().setValue(alarmInfo.elem("event").string());
                BWeatherState state = BWeatherState.make(alarmInfo.elem("event").string());
                // When the event text does not map to a known weather state, the description text
                // is tried instead, e.g. event unknown plus a description gives the state made
                // from that description.
                if (state.equals(BWeatherState.unknown) && alarmInfo.elem("description") != null && alarmInfo.elem("description").string() != null)
                  advisory.getState().setValue(BWeatherState.make(alarmInfo.elem("description").string()));
                else
                  advisory.getState().setValue(state);
                // expires and effective are read without null checks, so a missing element throws
                // and aborts the whole update.
                advisory.setExpires(BAbsTime.make(alarmInfo.elem("expires").string()));
                advisory.setEffective(BAbsTime.make(alarmInfo.elem("effective").string()));
                if (alarmInfo.elem("description") != null && alarmInfo.elem("description").string() != null)
                {
                  advisory.getDescription().setValue(alarmInfo.elem("description").string());
                }
                if (alarmInfo.elem("instruction") != null && alarmInfo.elem("instruction").string() != null)
                {
                  advisory.getInstructions().setValue(alarmInfo.elem("instruction").string());
                }
                if (alarmInfo.elem("severity") != null)
                {
                  advisory.getSeverity().setValue(BAdvisorySeverity.make(alarmInfo.elem("severity").string().toLowerCase()));
                }
                if (alarmInfo.elem("certainty") != null)
                {
                  advisory.getCertainty().setValue(BAdvisoryCertainty.make(alarmInfo.elem("certainty").string().toLowerCase()));
                }
              }
              
              ((BWeatherReport)getParent().getParent()).getCurrent().getAdvisories().advisory(advisory);
            }
            catch(Exception e)
            {
              // Any failure while filling one advisory is wrapped here and then wrapped again at
              // the outer catch.
              throw new BajaException("Unable to process weather advisory details.", e);
            }
          }
        }
        catch (Exception e)
        {
          // This propagates out of getAdvisories, so the remaining entries and the removal of old
          // advisories are skipped.
          throw new BajaException("Unable to process weather advisory.", e);
        }
      }
      
      BAdvisoryContainer advisoryContainer = ((BWeatherReport)getParent().getParent()).getCurrent().getAdvisories();
      
      SlotCursor cursor = advisoryContainer.getProperties();
      
      // Removals are collected first and applied after the cursor finishes, so the container is
      // not changed while it is being iterated.
      LinkedList<BAdvisory> removeAdvisories = new LinkedList<BAdvisory>();
      
      // Advisories not refreshed by this update are no longer active
      while (cursor.next(BAdvisory.class))
      {
        BAdvisory advisory = ((BAdvisory)cursor.get());
        
        // Advisories whose lastUpdate is earlier than this pass's timestamp were not refreshed by
        // this pass and are dropped.
        if (advisory.getLastUpdate().isBefore(updateTime))
          removeAdvisories.add(advisory);      
      }
      
      for (BAdvisory removeAdvisory : removeAdvisories)
      {
        advisoryContainer.remove(removeAdvisory);
      }
    }
  }
  
    static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setFlags(BAlarmSourceInfo.toFaultText, 4);
    asi.setFlags(BAlarmSourceInfo.toOffnormalText, 4);
    // The source name is a BFormat resolved against the display name found three parent steps up
    // from the object it is evaluated on.
    asi.setSourceName(BFormat.make("%parent.parent.parent.displayName%"));
    return asi;    
  }
}
