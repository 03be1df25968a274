/*
 * Fills a current-conditions object from an XML observation feed fetched over plain HTTP by
 * station id. getCurrent fetches the document, sets sun data from the station coordinates,
 * converts the observation timestamp to local time, then copies recognized child elements into
 * status values through small helpers that mark "NULL" and unparsable text as null. It then picks
 * the weather state from the most urgent advisory or the summary text, recomputes wind chill and
 * heat index from the parsed temperature, wind, dew point and humidity, and stamps the update
 * time.
 */
package com.tridium.weather.nws;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnum;
import javax.baja.sys.BMonth;
import javax.baja.sys.BajaException;
import javax.baja.timezone.BTimeZone;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherState;
import javax.baja.weather.BWindDirection;
import javax.baja.weather.advisory.BAdvisory;
import javax.baja.weather.advisory.BAdvisoryUrgency;
import javax.baja.xml.XElem;

/**
 * Retrieve current conditions from the NWS feed
 *
 */
public class NwsCurrentReader {

  /**
   * getCurrent takes its own provider argument and uses that one, not this field, when storing the
   * location.
   */
  public NwsCurrentReader(BNwsWeatherProvider provider) {
    this.provider = provider;
  }

  XElem getFeed(NwsStationList.Station station) throws Exception {
    // The path is the conditions path followed by the station id and ".xml".
    String uri = provider.getConditionsPath() + station.id + ".xml";
    return getFeed(station, provider.getConditionsServer(), uri);
  }

  XElem getFeed(NwsStationList.Station station, String host, String uri) throws Exception {
    try { return FeedReader.getFeed(host, uri, MAX_REDIRECTS, false); }
    catch(IOException exep) {
      throw new BajaException("Unable to get NWS Current Conditions feed", exep);
    }
  }

  /**
   * A fetch failure propagates as BajaException before cw is changed at all; later parse problems
   * are absorbed one field at a time.
   */
  public void getCurrent(BNwsWeatherProvider provider, BCurrentConditions cw, NwsStationList.Station station) throws Exception {

    XElem root = getFeed(station);

    cw.setSun(station.longitude, station.latitude);

    try {
      // Parse the RFC 822 observation time
      String rfc822 = root.elem("observation_time_rfc822").string();
      // The pattern expects an abbreviated English weekday, a two-digit year, a 24-hour time and a
      // zone designator.
      SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yy HH:mm:ss z", Locale.ENGLISH);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(format.parse(rfc822));
      // After setTime the fields are read in the JVM default zone, so the fixed-offset zone is
      // built from that zone's raw and daylight offsets at that instant, keeping the BAbsTime on
      // the same instant.
      BTimeZone obsTz = BTimeZone.makeIgnoringCache(
        "nws_CurrentObservations", calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
      // Calendar.MONTH counts from 0, the same base BMonth.make takes; the result is then
      // re-expressed in the local zone.
      BAbsTime obs = BAbsTime.make(
        calendar.get(Calendar.YEAR),
        BMonth.make(calendar.get(Calendar.MONTH)),
        calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        calendar.get(Calendar.SECOND),
        0,
        obsTz);
      cw.setObserved(BAbsTime.make(obs, BTimeZone.getLocal()));
    }
    catch(Exception exp) {
      // A missing element or unparsable timestamp leaves the observed time null instead of failing
      // the whole update.
      cw.setObserved(BAbsTime.NULL);
    }

    // Iterate over elements in the current conditions XML
    XElem[] elems = root.elems();
    // Stays null when the feed has no non-empty weather element, and is then passed to
    // BWeatherState.make as is.
    String weatherSummary = null;

    for(XElem elem : elems)
    {
      String name = elem.name();
      // Empty elements are skipped, leaving that field's previous value and status untouched; for
      // the others only the first content node is read.
      if (elem.contentSize() == 0)
        continue;
      String value = String.valueOf(elem.content(0));

      // Unrecognized element names are ignored. windchill_f and heat_index_f are copied here but
      // are overwritten by the computed values further down.
      if(name.equals("temp_f"))
        setStatusNumeric(cw.getTemp(), value);
      else if(name.equals("weather"))
      {
        BStatusString summaryStatus = cw.getWeatherSummary();
        weatherSummary = value;
        setStatusString(summaryStatus, value);
      }
      else if(name.equals("location"))
        provider.setLocation(value);
      else if(name.equals("wind_dir"))
        setWindDir(cw.getWindDirection(), value);
      else if(name.equals("wind_mph"))
        setStatusNumeric(cw.getWindSpeed(), value);
      else if(name.equals("wind_gust_mph"))
        setStatusNumeric(cw.getWindGust(), value);
      else if(name.equals("windchill_f"))
        setStatusNumeric(cw.getWindChill(), value);
      else if(name.equals("relative_humidity"))
        setStatusNumeric(cw.getHumidity(), value);
      else if(name.equals("pressure_in"))
        setStatusNumeric(cw.getPressure(), value);
      else if(name.equals("heat_index_f"))
        setStatusNumeric(cw.getHeatIndex(), value);
      else if(name.equals("dewpoint_f"))
        setStatusNumeric(cw.getDewPoint(), value);
      else if(name.equals("visibility_mi"))
        setStatusNumeric(cw.getVisibility(), value);
    }

    // The advisory's state is used only when the most urgent advisory is IMMEDIATE or EXPECTED and
    // its state is known; otherwise the state comes from the summary text.
    BAdvisory advisory = cw.getAdvisories().getMostUrgent();
    if (advisory != null
      && (advisory.getUrgency().getValue().getOrdinal() == BAdvisoryUrgency.IMMEDIATE || advisory.getUrgency().getValue().getOrdinal() == BAdvisoryUrgency.EXPECTED))
    {
      if (advisory.getState().getValue().getOrdinal() != BWeatherState.UNKNOWN)
      {
        cw.getState().setValue(advisory.getState().getValue());
      }
      else
      {
        cw.getState().setValue(BWeatherState.make(weatherSummary));
      }
    }
    else
    {
      cw.getState().setValue(BWeatherState.make(weatherSummary));
    }

    try
    {
      // Wind chill is computed only strictly inside -50 to 50 °F and 3 to 110 mph; outside that
      // range it becomes null with NaN, replacing any value copied from the feed.
      if (cw.getTemp().getValue() > -50 && cw.getTemp().getValue() < 50 &&
        cw.getWindSpeed().getValue() > 3 && cw.getWindSpeed().getValue() < 110)
      {
        // Example: 30 °F at 10 mph gives 35.74 + 18.65 − 22.93 × 10^0.16 ≈ 54.39 − 33.14 ≈ 21.2.
        double windChill = 35.74 + 0.6215 * cw.getTemp().getValue() + (0.4275 * cw.getTemp().getValue() - 35.75) * Math.pow(cw.getWindSpeed().getValue(), 0.16);
        cw.getWindChill().setValue(windChill);
        cw.getWindChill().setStatusNull(false);
      }
      else
      {
        cw.getWindChill().setStatusNull(true);
        cw.getWindChill().setValue(Double.NaN);
      }
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Unable to calculate wind chill", e);
      cw.getWindChill().setStatusNull(true);
      cw.getWindChill().setValue(Double.NaN);
    }
    try
    {
      // Computed only above 80 °F with dew point above 60 and humidity above 40; humidity is the
      // plain percentage taken from relative_humidity.
      if (cw.getTemp().getValue() > 80 && cw.getDewPoint().getValue() > 60
            && cw.getHumidity().getValue() > 40)
      {
        double r = cw.getHumidity().getValue();
        double t = cw.getTemp().getValue();

        // Example: t = 90 and r = 50 give about 94.6.
        double heatIndex = -42.379 + (2.04901523 * t) + (10.14333127 * r) - .22475541 * t * r -
          6.83783 * (Math.pow(10, -3)) * (Math.pow(t, 2)) -
          5.481717 * (Math.pow(10, -2)) * (Math.pow(r, 2)) +
          (1.22874 * (Math.pow(10, -3))) * (Math.pow(t, 2)) * r +
          8.5282 * (Math.pow(10, -4)) * t * (Math.pow(r, 2)) -
          1.99 * (Math.pow(10, -6)) * (Math.pow(t, 2)) * (Math.pow(r, 2));

        cw.getHeatIndex().setStatus(BStatus.ok);
        cw.getHeatIndex().setValue(heatIndex);
      }
      else
      {
        cw.getHeatIndex().setStatusNull(true);
        cw.getHeatIndex().setValue(Double.NaN);
      }
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Unable to calculate head index", e);
      cw.getHeatIndex().setStatusNull(true);
      cw.getHeatIndex().setValue(Double.NaN);
    }

    // Set on every call that gets past the fetch, even when the timestamp or some fields failed to
    // parse.
    cw.setLastUpdate(BAbsTime.now());
  }

  /**
   * Matches full compass names case-sensitively; any other text, abbreviations included, sets a
   * null status.
   */
  private void setWindDir(BStatusEnum e, String v) throws Exception
  {
    if(v.equals("North"))
      setStatusEnum(e, BWindDirection.north);
    else if(v.equals("Northeast"))
      setStatusEnum(e, BWindDirection.northeast);
    else if(v.equals("East"))
      setStatusEnum(e, BWindDirection.east);
    else if(v.equals("Southeast"))
      setStatusEnum(e, BWindDirection.southeast);
    else if(v.equals("South"))
      setStatusEnum(e, BWindDirection.south);
    else if(v.equals("Southwest"))
      setStatusEnum(e, BWindDirection.southwest);
    else if(v.equals("West"))
      setStatusEnum(e, BWindDirection.west);
    else if(v.equals("Northwest"))
      setStatusEnum(e, BWindDirection.northwest);
    else if(v.equals("Variable"))
      setStatusEnum(e, BWindDirection.variable);
    else
      setStatusEnum(e, null);
  }

  /**
   * Text equal to NULL in any letter case counts as missing; otherwise the text is stored and the
   * null flag cleared.
   */
  private static void setStatusString(BStatusString n, String v) throws Exception
  {
    try
    {
      if (v == null || v.equalsIgnoreCase("NULL"))
      {
        n.setStatusNull(true);
      }
      else
      {
        n.setStatusNull(false);
        n.setValue(v);
      }
    }
    catch(Exception exp)
    {
      n.setStatusNull(true);
    }
  }

  /**
   * An unparsable number throws inside the try and only sets the null flag, so the field keeps its
   * previous numeric value.
   */
  private static void setStatusNumeric(BStatusNumeric n, String v) throws Exception
  {
    try
    {
      if (v == null || v.equalsIgnoreCase("NULL"))
      {
        n.setStatusNull(true);
      }
      else
      {
        n.setStatusNull(false);
        n.setValue(Double.parseDouble(v));
      }
    }
    catch(Exception exp) { n.setStatusNull(true); }  
  }

  /**
   * A null enum marks the status null and leaves the stored value as it was.
   */
  private static void setStatusEnum(BStatusEnum se, BEnum v) throws Exception
  {
    try
    {
      if (v != null)
      {
        se.setStatusNull(false);
        se.setValue(v);
      }
      else {
        se.setStatusNull(true);
      }
    }
    catch(Exception exp) { se.setStatusNull(true); }
  }
  /////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  BNwsWeatherProvider provider;
  private static final Logger log = Logger.getLogger("weather");

  /**
   * Five here means at most four redirects in a row are followed before FeedReader gives up.
   */
  private static final int MAX_REDIRECTS = 5;
}
