/*
 * Fetches current air quality observations for a station's zip code and writes ozone and PM2.5
 * values into a BCurrentConditions. getCurrent calls the one-argument getFeed, which builds the
 * request from the provider's host, path and key-field settings plus the weather service's API
 * key. It then hands the request to the three-argument getFeed for the network read. Each AQI
 * reading in the reply is turned into a concentration through AirQualityIndexUtil, and each of the
 * two points ends with a value and an ok, null, stale or fault status.
 */
package com.tridium.weather.nws;

import com.tridium.weather.AirQualityIndexUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.status.BStatus;
import javax.baja.sys.BajaException;
import javax.baja.sys.Sys;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherService;
import javax.baja.xml.XElem;

public class EpaCurrentReader {
  BNwsWeatherProvider provider;

  public EpaCurrentReader(BNwsWeatherProvider provider) {
    this.provider = provider;
  }

  /**
   * Example request path: the current path, then zip 86004, then the key field, then the key. An
   * empty key throws before any network request, and getCurrent catches it and reports the points
   * as stale.
   */
  XElem getFeed(NwsStationList.Station station) throws Exception {
    BWeatherService ws = (BWeatherService) Sys.getService(BWeatherService.TYPE);
    // Get the Air Quality API key
    String apiKey = ws.getAirQualityApiKey();
    if (apiKey.isEmpty()) {
      throw new Exception("Air Quality API key has not been set. " +
        "Please set the key or disable air quality checks.");
    }
    String uri = provider.getAirQualityCurrentPath() + station.zipCode + provider.getAirQualityApiKeyField() + apiKey;
    String host = provider.getAirQualityHost();
    return getFeed(station, host, uri);
  }

  XElem getFeed(NwsStationList.Station station, String host, String uri) throws Exception {

    try {
      // Only IOException is wrapped in BajaException; other exceptions from the read pass through
      // unchanged.
      return FeedReader.getFeed(host, uri, MAX_REDIRECTS, false);
    } catch (IOException exception) {
      throw new BajaException("Unable to get EPA Current Conditions feed", exception);
    }
  }

  /**
   * Retrieve current weather conditions from EPA
   *
   * Example URL:
   * http://www.airnowapi.org/aq/observation/zipCode/current/?format=application/xml&zipCode=86004&API_KEY=
   *
   * Sample XML Response:
   * <?xml version="1.0" encoding="utf-8"?>
   *   <ObsByZipList>
   *     <ObsByZip>
   *         <StateAbbr>KS</StateAbbr>
   *         <Date>2020-09-29</Date>
   *         <Hour>08</Hour>
   *         <AQI>25</AQI>
   *         <ReportTime>
   *           <Time24>13-00</Time24>
   *           <UnixTime>1601384400</UnixTime>
   *           <TimeZoneRef>MT</TimeZoneRef>
   *         </ReportTime>
   *         <ParameterName>PM2.5</ParameterName>
   *       </ObsByZip>
   *     <ObsByZip>
   *         <StateAbbr>KS</StateAbbr>
   *         <Date>2020-09-29</Date>
   *         <Hour>08</Hour>
   *         <AQI>16</AQI>
   *         <ReportTime>
   *           <Time24>13-00</Time24>
   *           <UnixTime>1601384400</UnixTime>
   *           <TimeZoneRef>MT</TimeZoneRef>
   *         </ReportTime>
   *         <ParameterName>OZONE</ParameterName>
   *       </ObsByZip>
   *   </ObsByZipList>
   */
  public void getCurrent(BNwsWeatherProvider provider,
                         BCurrentConditions cw,
                         NwsStationList.Station station) throws Exception
  {
    // Without a zip code, both points are left exactly as they were, value and status.
    if (station.zipCode == null) return;
    // The enabled flag is read from the provider argument, while getFeed builds its request from
    // the provider field set in the constructor.
    if (!provider.getAirQualityEnabled()) {
      cw.getOzone().setValue(Double.NaN);
      cw.getOzone().setStatus(BStatus.nullStatus);
      cw.getParticulateMatter().setValue(Double.NaN);
      cw.getParticulateMatter().setStatus(BStatus.nullStatus);
      return;
    }
    XElem[] observations = {};
    boolean errorMessage = false;
    try {
      XElem root = getFeed(station);
      observations = root.elems("ObsByZip");
      // A reply with no ObsByZip children is sorted by its root element name only to choose the
      // log message; every branch sets errorMessage.
      if (observations.length == 0) {
        if (root.name().equals("WebServiceError")) {
          if (root.elem("Message").text().string().contains("Web service request limit exceeded")){
            log.warning("Exceeded Air quality request limit. Change the poll frequency, or request a new API key from http://airnowapi.org/");
          }
          else{
            log.warning("Air quality web service error.");
          }
        }
        else if (root.name().equals("ObsByZipList")){
          log.warning("No air quality reporting stations nearby.");
        }
        else{
          log.warning("Air quality unknown error.");
        }
        errorMessage = true;
      }
    }
    catch (Exception e) {
      // Any exception from the fetch, including the missing-key exception, is logged and handled
      // as an error rather than rethrown.
      log.log(Level.SEVERE,"Unable to retrieve EPA current air quality.", e);
      errorMessage = true;
    }
    if (errorMessage){
      // On error the points keep their last values and only have their current status marked
      // stale.
      cw.getOzone().setStatus(BStatus.makeStale(cw.getOzone().getStatus(), true));
      cw.getParticulateMatter().setStatus(BStatus.makeStale(cw.getParticulateMatter().getStatus(), true));
    }
    else {
      try {
        boolean ozoneFound = false;
        boolean pmFound = false;
        // Each observation is tested against both names case-insensitively, so if two observations
        // share a name, the later one's value wins.
        for (XElem observation : observations) {
          try {
            if (observation.elem("ParameterName").text().string().equalsIgnoreCase("ozone")) {
              try {
                // A non-numeric AQI leaves the found flag false. An AQI outside the table, such as
                // 600, instead throws InvalidParameterException, which the per-observation catch
                // logs as a warning.
                int ozoneAqi = Integer.parseInt(observation.elem("AQI").text().string());
                // Example: ozone AQI 16 falls in the first row and gives 16 * (0.059 / 50) =
                // 0.01888.
                double ozoneConcentration = AirQualityIndexUtil.aqiToOzoneConcentration(ozoneAqi);
                cw.getOzone().setValue(ozoneConcentration);
                cw.getOzone().setStatus(BStatus.ok);
                ozoneFound = true;
              } catch (NumberFormatException ignored) {
                // Set "null" below
              }
            }
            if (observation.elem("ParameterName").text().string().equalsIgnoreCase("pm2.5")) {
              try {
                int pmAqi = Integer.parseInt(observation.elem("AQI").text().string());
                double pmConcentration = AirQualityIndexUtil.aqiToParticulateConcentration(pmAqi);
                cw.getParticulateMatter().setValue(pmConcentration);
                cw.getParticulateMatter().setStatus(BStatus.ok);
                pmFound = true;
              } catch (NumberFormatException ignored) {
                // Set "null" below
              }
            }
          } catch (Exception e) {
            log.log(Level.WARNING, "Difficulty parsing current air quality data.", e);
          }
        }
        // A pollutant with no usable observation gets NaN and null status rather than keeping an
        // old reading.
        if (!ozoneFound){ // Ozone not found
          cw.getOzone().setValue(Double.NaN);
          cw.getOzone().setStatus(BStatus.nullStatus);
        }
        if (!pmFound){ // Particulate matter not found
          cw.getParticulateMatter().setValue(Double.NaN);
          cw.getParticulateMatter().setStatus(BStatus.nullStatus);
        }
      } catch (Exception e) {
        // Only an exception that escapes the per-observation handling reaches here, and it sets
        // both points to NaN with fault status.
        log.log(Level.SEVERE,"Unable to get current air quality data.", e);
        cw.getOzone().setValue(Double.NaN);
        cw.getOzone().setStatus(BStatus.fault);
        cw.getParticulateMatter().setValue(Double.NaN);
        cw.getParticulateMatter().setStatus(BStatus.fault);
      }
    }
  }

  private static final Logger log = Logger.getLogger("weather");
  /**
   * Passed to FeedReader.getFeed on each request.
   */
  private static final int MAX_REDIRECTS = 5;
}
