package com.tridium.weather.nws;

import com.tridium.weather.nws.advisory.BNwsAdvisoryAlarmExt;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;

import javax.baja.data.BIDataValue;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherProvider;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;

/**
 * WeatherProvider getting weather from the National Weather Service of the United States.
 *
 */
public class BNwsWeatherProvider
  extends BWeatherProvider
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "stationId"

  /**
   * Slot for the {@code stationId} property.
   * @see #getStationId
   * @see #setStationId
   */
  public static final Property stationId = newProperty(0, "KRIC", null);

  public String getStationId() { return getString(stationId); }
  public void setStationId(String v) { setString(stationId, v, null); }

  //endregion Property "stationId"

  //region Property "outlook"

  /**
   * Slot for the {@code outlook} property.
   * @see #getOutlook
   * @see #setOutlook
   */
  public static final Property outlook = newProperty(0, 7, null);

  public int getOutlook() { return getInt(outlook); }
  public void setOutlook(int v) { setInt(outlook, v, null); }

  //endregion Property "outlook"

  //region Property "location"

  /**
   * Slot for the {@code location} property.
   * @see #getLocation
   * @see #setLocation
   */
  public static final Property location = newProperty(1, "", null);

  public String getLocation() { return getString(location); }
  public void setLocation(String v) { setString(location, v, null); }

  //endregion Property "location"

  //region Property "longitude"

  /**
   * Slot for the {@code longitude} property.
   * @see #getLongitude
   * @see #setLongitude
   */
  public static final Property longitude = newProperty(1, 0,
    BFacets.make(new String[] { "units", "precision", "max", "min" },
      new BIDataValue[] { BUnit.getUnit("degrees angular"), BInteger.make(5), BDouble.make(180.0),
        BDouble.make(-180.0) }));

  public double getLongitude() { return getDouble(longitude); }
  public void setLongitude(double v) { setDouble(longitude, v, null); }

  //endregion Property "longitude"

  //region Property "latitude"

  /**
   * Slot for the {@code latitude} property.
   * @see #getLatitude
   * @see #setLatitude
   */
  public static final Property latitude = newProperty(1, 0,
    BFacets.make(new String[] { "units", "precision", "max", "min" },
      new BIDataValue[] { BUnit.getUnit("degrees angular"), BInteger.make(5), BDouble.make(180.0),
        BDouble.make(-180.0) }));

  public double getLatitude() { return getDouble(latitude); }
  public void setLatitude(double v) { setDouble(latitude, v, null); }

  //endregion Property "latitude"

  //region Property "airQualityEnabled"

  /**
   * Slot for the {@code airQualityEnabled} property.
   * Enable gathering current air quality conditions.
   * @see #getAirQualityEnabled
   * @see #setAirQualityEnabled
   */
  public static final Property airQualityEnabled = newProperty(0, true, null);

  public boolean getAirQualityEnabled() { return getBoolean(airQualityEnabled); }
  public void setAirQualityEnabled(boolean v) { setBoolean(airQualityEnabled, v, null); }

  //endregion Property "airQualityEnabled"

  //region Property "forecastServer"

  /**
   * Slot for the {@code forecastServer} property.
   * @see #getForecastServer
   * @see #setForecastServer
   */
  public static final Property forecastServer = newProperty(4, "graphical.weather.gov", null);

  public String getForecastServer() { return getString(forecastServer); }
  public void setForecastServer(String v) { setString(forecastServer, v, null); }

  //endregion Property "forecastServer"

  //region Property "forecastPath"

  /**
   * Slot for the {@code forecastPath} property.
   * @see #getForecastPath
   * @see #setForecastPath
   */
  public static final Property forecastPath = newProperty(4,
    "/xml/sample_products/browser_interface/ndfdBrowserClientByDay.php", null);

  public String getForecastPath() { return getString(forecastPath); }
  public void setForecastPath(String v) { setString(forecastPath, v, null); }

  //endregion Property "forecastPath"

  //region Property "conditionsServer"

  /**
   * Slot for the {@code conditionsServer} property.
   * @see #getConditionsServer
   * @see #setConditionsServer
   */
  public static final Property conditionsServer = newProperty(4, "www.weather.gov", null);

  public String getConditionsServer() { return getString(conditionsServer); }
  public void setConditionsServer(String v) { setString(conditionsServer, v, null); }

  //endregion Property "conditionsServer"

  //region Property "conditionsPath"

  /**
   * Slot for the {@code conditionsPath} property.
   * @see #getConditionsPath
   * @see #setConditionsPath
   */
  public static final Property conditionsPath = newProperty(4, "/xml/current_obs/", null);

  public String getConditionsPath() { return getString(conditionsPath); }
  public void setConditionsPath(String v) { setString(conditionsPath, v, null); }

  //endregion Property "conditionsPath"

  //region Property "advisoriesServer"

  /**
   * Slot for the {@code advisoriesServer} property.
   * @see #getAdvisoriesServer
   * @see #setAdvisoriesServer
   */
  public static final Property advisoriesServer = newProperty(4, "alerts.weather.gov", null);

  public String getAdvisoriesServer() { return getString(advisoriesServer); }
  public void setAdvisoriesServer(String v) { setString(advisoriesServer, v, null); }

  //endregion Property "advisoriesServer"

  //region Property "advisoriesPath"

  /**
   * Slot for the {@code advisoriesPath} property.
   * @see #getAdvisoriesPath
   * @see #setAdvisoriesPath
   */
  public static final Property advisoriesPath = newProperty(4, "/cap/", null);

  public String getAdvisoriesPath() { return getString(advisoriesPath); }
  public void setAdvisoriesPath(String v) { setString(advisoriesPath, v, null); }

  //endregion Property "advisoriesPath"

  //region Property "airQualityHost"

  /**
   * Slot for the {@code airQualityHost} property.
   * @see #getAirQualityHost
   * @see #setAirQualityHost
   */
  public static final Property airQualityHost = newProperty(4, "www.airnowapi.org", null);

  public String getAirQualityHost() { return getString(airQualityHost); }
  public void setAirQualityHost(String v) { setString(airQualityHost, v, null); }

  //endregion Property "airQualityHost"

  //region Property "airQualityCurrentPath"

  /**
   * Slot for the {@code airQualityCurrentPath} property.
   * @see #getAirQualityCurrentPath
   * @see #setAirQualityCurrentPath
   */
  public static final Property airQualityCurrentPath = newProperty(4,
    "/aq/observation/zipCode/current/?format=application/xml&zipCode=", null);

  public String getAirQualityCurrentPath() { return getString(airQualityCurrentPath); }
  public void setAirQualityCurrentPath(String v) { setString(airQualityCurrentPath, v, null); }

  //endregion Property "airQualityCurrentPath"

  //region Property "airQualityForecastPath"

  /**
   * Slot for the {@code airQualityForecastPath} property.
   * @see #getAirQualityForecastPath
   * @see #setAirQualityForecastPath
   */
  public static final Property airQualityForecastPath = newProperty(4,
    "/aq/forecast/zipCode/?format=application/xml&zipCode=", null);

  public String getAirQualityForecastPath() { return getString(airQualityForecastPath); }
  public void setAirQualityForecastPath(String v) { setString(airQualityForecastPath, v, null); }

  //endregion Property "airQualityForecastPath"

  //region Property "airQualityApiKeyField"

  /**
   * Slot for the {@code airQualityApiKeyField} property.
   * @see #getAirQualityApiKeyField
   * @see #setAirQualityApiKeyField
   */
  public static final Property airQualityApiKeyField = newProperty(4, "&API_KEY=", null);

  public String getAirQualityApiKeyField() { return getString(airQualityApiKeyField); }
  public void setAirQualityApiKeyField(String v) { setString(airQualityApiKeyField, v, null); }

  //endregion Property "airQualityApiKeyField"

  //region Property "advisoriesAlarmExt"

  /**
   * Slot for the {@code advisoriesAlarmExt} property.
   * @see #getAdvisoriesAlarmExt
   * @see #setAdvisoriesAlarmExt
   */
  public static final Property advisoriesAlarmExt = newProperty(0, new BNwsAdvisoryAlarmExt(), null);

  public BNwsAdvisoryAlarmExt getAdvisoriesAlarmExt() { return (BNwsAdvisoryAlarmExt)get(advisoriesAlarmExt); }
  public void setAdvisoriesAlarmExt(BNwsAdvisoryAlarmExt v) { set(advisoriesAlarmExt, v, null); }

  //endregion Property "advisoriesAlarmExt"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNwsWeatherProvider.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  ////////////////////////////////////////////////////////////////
  // Static Data
  ////////////////////////////////////////////////////////////////

  public static final int READ_TIMEOUT =
    AccessController.doPrivileged(
      (PrivilegedAction<Integer>)() ->
        Integer.getInteger("weather.nws.readTimeout", 15000));

  /**
   * The connect timeout is in milliseconds, taken from weather.nws.connectTimeout, defaulting to
   * 15000.
   */
  public static final int CONNECT_TIMEOUT =
    AccessController.doPrivileged(
      (PrivilegedAction<Integer>)() ->
        Integer.getInteger("weather.nws.connectTimeout", 15000));

  /**
   * This single static station list is shared by every NWS provider instance for station lookups
   * by ID.
   */
  public static NwsStationList stationList = new NwsStationList();


  ////////////////////////////////////////////////////////////////
  // BWeatherProvider
  ////////////////////////////////////////////////////////////////

  @Override
  public void updateReport()
  {
    BWeatherReport      report        = (BWeatherReport)getParent();
    // A null station means the ID is not in the station list, which faults the whole report.
    NwsStationList.Station  station       = stationList.getStation(getStationId());

    // On an unknown station, fault is set on each forecast, on current conditions and on the
    // report, and nothing is fetched.
    if (station == null)
    {
      BWeatherService.log.log(Level.SEVERE, "Invalid weather station for " + report.getName());

      // Expire weather
      BForecast [] children = report.getChildren(BForecast.class);
      for (BForecast child: children) {
        child.setStatus(BStatus.makeFault(child.getStatus(), true));
      }
      report.getCurrent().setStatus(BStatus.makeFault(report.getCurrent().getStatus(), true));
      report.setStatus(BStatus.makeFault(report.getStatus(), true));

      return;
    }

    // Make sure error has been cleared
    BForecast [] children = report.getChildren(BForecast.class);
    for (BForecast child: children) {
      child.setStatus(BStatus.makeFault(child.getStatus(), false));
    }
    report.getCurrent().setStatus(BStatus.makeFault(report.getCurrent().getStatus(), false));
    report.setStatus(BStatus.makeFault(report.getStatus(), false));

    // Place the location of the weather station in the latitude and
    // longitude properties.

    setLongitude(station.longitude);
    setLatitude(station.latitude);

    // Current Conditions

    try
    {
      // Advisories

      try {
        // Advisories run in their own try block, so an advisory failure marks current conditions
        // stale but NWS and EPA reads still run.
        BNwsAdvisoryAlarmExt alarmExt = getAdvisoriesAlarmExt();
        if (alarmExt.getEnabled()) {
          alarmExt.getAdvisories(this, report.getCurrent(), station);
        }
        report.getCurrent().getAdvisories().setStatus(
          BStatus.makeStale(report.getCurrent().getAdvisories().getStatus(), false));
      }
      catch (Exception e) {
        report.getCurrent().setStatus(
          BStatus.makeStale(report.getCurrent().getStatus(), true));
        BWeatherService.log.log(Level.WARNING, "Updating advisories failed for " + report.getName(), e);
        report.getCurrent().getAdvisories().setStatus(
          BStatus.makeStale(report.getCurrent().getAdvisories().getStatus(), true));
      }

      NwsCurrentReader nwsCurrentReader = new NwsCurrentReader(this);
      // The NWS read runs before the EPA read, and both write into the same current conditions
      // object; an exception in either skips the three-hour staleness check below.
      nwsCurrentReader.getCurrent(this, report.getCurrent(), station);

      EpaCurrentReader epaCurrentReader = new EpaCurrentReader(this);
      epaCurrentReader.getCurrent(this, report.getCurrent(), station);

      // Observations older than three hours mark current conditions stale; a null observation time
      // never counts as stale.
      boolean stale = !report.getCurrent().getObserved().isNull() &&
        report.getCurrent().getObserved().isBefore(
        BAbsTime.now().subtract(BRelTime.makeHours(3)));
      report.getCurrent().setStatus(
        BStatus.makeStale(report.getCurrent().getStatus(), stale));

      if (BWeatherService.log.isLoggable(Level.FINE))
        BWeatherService.log.log(Level.FINE, "Updated current conditions for " + report.getName());

    }
    catch (Exception e)
    {
      report.getCurrent().setStatus(
        BStatus.makeStale(report.getCurrent().getStatus(), true));
      BWeatherService.log.log(Level.WARNING, "Updating current conditions failed for " + report.getName(), e);
    }

    // Forecast

    try
    {
      NwsForecastReader nwsForcastReader = new NwsForecastReader(this);
      // The outlook property sets how many days of forecast are requested.
      BForecast[] forecast = nwsForcastReader.getForecast(station, getOutlook());

      EpaForecastReader epaForcastReader = new EpaForecastReader(this);
      // The EPA reader adds air quality to the forecast array in place, so it must run before the
      // array is stored in the report.
      epaForcastReader.getForecast(station, forecast);

      report.setForecast(forecast);

      if (BWeatherService.log.isLoggable(Level.FINE))
      {
        BWeatherService.log.log(Level.FINE, "Updated forecast for " + report.getName());
      }

      // Make sure error has been cleared
      children = report.getChildren(BForecast.class);
      for (BForecast child: children) {
        child.setStatus(BStatus.makeStale(child.getStatus(), false));
      }
    }
    catch (Exception e)
    {
      // Expire weather
      children = report.getChildren(BForecast.class);
      for (BForecast child: children) {
        child.setStatus(BStatus.makeStale(child.getStatus(), true));
      }
      BWeatherService.log.log(Level.WARNING, "Updating forecast failed for " + report.getName(), e);
    }
  }

  @Override
  public String toString(Context cx)
  {
    NwsStationList.Station station = stationList.getStation(getStationId());
    if (station != null)
    {
      StringBuffer buf = new StringBuffer();
      // Display text is "name, state" for a known station; otherwise it falls back to the raw ID.
      buf.append(station.name);
      buf.append(", ").append(station.state);
      return buf.toString();
    }
    else
    {
      return getStationId();
    }
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    if (!isRunning())
    {
      return;
    }

    // Station ID changed, clear location
    if (property.equals(stationId))
    {
      setLocation("");
      BWeatherReport report = (BWeatherReport)getParent();
      report.updateWeatherReport();
    }
  }

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://weather/icons/weatherProvider.png");
}
