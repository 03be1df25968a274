/*
 * Fills the ozone and fine-particulate fields of an array of daily forecasts from an XML
 * air-quality feed looked up by the station's ZIP code. getForecast first checks the ZIP and the
 * provider's enable flag, then fetches through getFeed, which builds the request from the weather
 * service's API key and the provider's host and path settings and hands it to FeedReader over
 * HTTPS. Feed entries are matched to each forecast by parameter name, day of month and month, and
 * their AQI is converted to a concentration. The forecast objects are updated in place and
 * returned; on any fetch or feed error they keep their values and are only marked stale.
 */
package com.tridium.weather.nws;

import com.tridium.weather.AirQualityIndexUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.status.BStatus;
import javax.baja.sys.BajaException;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherService;
import javax.baja.xml.XElem;

/**
 * Process the air pollution forecasts from AirNOW
 *
 */
public class EpaForecastReader {

  /**
   * The provider supplies the enable flag and the host, path and key-field settings, which are
   * read again on every fetch.
   */
  public EpaForecastReader(BNwsWeatherProvider provider) {
    this.provider = provider;
  }
  
  /**
   * Throws when the service's API key is empty; getForecast catches that like any other fetch
   * failure and marks the forecasts stale. The forecasts argument is only passed along and plays
   * no part in the request.
   */
  XElem getFeed(NwsStationList.Station station, BForecast[] forecasts) throws Exception {
    BWeatherService ws = (BWeatherService)Sys.getService(BWeatherService.TYPE);
    String apiKey = ws.getAirQualityApiKey();
    if(apiKey.equals("")) throw new Exception("Air Quality API key has not been set. " +
      "Please set the key or disable air quality checks.");

    // The path is the forecast path, the ZIP code, the key-field text and the key joined with no
    // separators added here, so the provider settings must carry any '?', '&' or '=' the request
    // needs.
    String uri = provider.getAirQualityForecastPath() + station.zipCode + provider.getAirQualityApiKeyField() + apiKey;
    String host = provider.getAirQualityHost();
    return getFeed(station, forecasts, host, uri);
  }

  /**
   * Overload taking an explicit host and path; every IOException from FeedReader, including too
   * many redirects, a non-2xx status or an unparsable body, is rewrapped as BajaException.
   */
  XElem getFeed(NwsStationList.Station station, BForecast[] forecasts, String host, String uri) throws Exception {
    try { return FeedReader.getFeed(host, uri, MAX_REDIRECTS, true); }
    catch(IOException exep) {
      throw new BajaException("Unable to get EPA Forecast feed", exep);
    }
  }

  /**
   * A station without a ZIP code gets its forecasts back untouched, with no fetch and no status
   * change.
   */
  public BForecast[] getForecast(NwsStationList.Station station, BForecast[] forecasts) throws Exception {
    if (station.zipCode == null)
      return forecasts;

    if (!provider.getAirQualityEnabled()) {
      // Air quality disabled: set value and status to null
      for (BForecast forecast : forecasts) {
        forecast.getOzone().setValue(Double.NaN);
        forecast.getOzone().setStatus(BStatus.nullStatus);
        forecast.getParticulateMatter().setValue(Double.NaN);
        forecast.getParticulateMatter().setStatus(BStatus.nullStatus);
      }
      return forecasts;
    }

    // DateForecast text is parsed as month/day/four-digit year with a 12-hour clock and an English
    // AM/PM marker; the calendar uses the local zone, so the day and month compared below are
    // local ones.
    SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", Locale.ENGLISH);
    GregorianCalendar calendar = new GregorianCalendar(BTimeZone.getLocal().getJavaTimeZone());

    XElem[] epaForecasts = new XElem[0];
    boolean errorMessage = false;

    try {
      XElem root = getFeed(station, forecasts);
      epaForecasts = root.elems("ForecastByZip");

      // An empty entry list is classified by the root element: a service error, a list root with
      // no entries meaning no nearby station, or anything else. Each case is logged and handled
      // like a failed fetch.
      if (epaForecasts.length == 0) {
        if (root.name().equals("WebServiceError")) {
          String message = root.elem("Message").text().string();
          if (message.contains("Web service request limit exceeded"))
            log.warning("Exceeded Air Quality request limit. " +
              "Change the poll frequency, or request a new API key from http://airnowapi.org/");
          else
            log.warning("Air Quality web service error.");
        }
        else if (root.name().equals("ForecastByZipList")) {
          log.warning("No air quality reporting stations nearby.");
        }
        else {
          log.warning("Air Quality unknown error.");
        }
        errorMessage = true;
      }
    }
    catch(Exception exep) {
      log.log(Level.SEVERE, "Unable to retrieve EPA air quality forecast.", exep);
      errorMessage = true;
    }

    // If retrieval failed, mark status stale and exit.
    if (errorMessage) {
      for (BForecast forecast : forecasts) {
        // makeStale only adds the stale flag to the existing status, so the last good values stay
        // visible but flagged.
        forecast.getOzone().setStatus(BStatus.makeStale(forecast.getOzone().getStatus(), true));
        forecast.getParticulateMatter().setStatus(BStatus.makeStale(forecast.getParticulateMatter().getStatus(), true));
      }
      return forecasts;
    }

    for (BForecast forecast : forecasts) {

      // Each forecast takes the first entry per pollutant that matches its date and has a
      // non-negative AQI; once a flag is set, later matching entries are ignored.
      boolean ozoneFound = false;
      boolean pmFound = false;

      for (XElem epaForecast : epaForecasts) {

        // Ozone and pm2.5 share one try, so an exception in the ozone branch skips the pm2.5 check
        // for that same entry.
        try {
          if (!ozoneFound && epaForecast.elem("ParameterName").text().string().equalsIgnoreCase("ozone")) {
            calendar.setTime(format.parse(epaForecast.elem("DateForecast").text().string()));
            // Only day of month and month are compared, not the year. BMonth ordinals count from 0
            // like Calendar.MONTH, so a forecast in March has ordinal 2 and matches a parsed month
            // of 2.
            if (forecast.getDate().getDay() == calendar.get(Calendar.DAY_OF_MONTH)
              && forecast.getDate().getMonth().getOrdinal() == calendar.get(Calendar.MONTH)) {

              // Negative AQI values are skipped
              int ozoneAqi = Integer.parseInt(epaForecast.elem("AQI").text().string());
              if (ozoneAqi >= 0) {
                double ozoneConcentration = AirQualityIndexUtil.aqiToOzoneConcentration(ozoneAqi);
                forecast.getOzone().setValue(ozoneConcentration);
                forecast.getOzone().setStatus(BStatus.ok);
                ozoneFound = true;
              }
            }
          }

          if (!pmFound && epaForecast.elem("ParameterName").text().string().equalsIgnoreCase("pm2.5")) {
            calendar.setTime(format.parse(epaForecast.elem("DateForecast").text().string()));
            if (forecast.getDate().getDay() == calendar.get(Calendar.DAY_OF_MONTH)
              && forecast.getDate().getMonth().getOrdinal() == calendar.get(Calendar.MONTH)) {
              int pmAqi = Integer.parseInt(epaForecast.elem("AQI").text().string());
              // Negative AQI values are skipped
              if (pmAqi >= 0) {
                double pmConcentration = AirQualityIndexUtil.aqiToParticulateConcentration(pmAqi);
                forecast.getParticulateMatter().setValue(pmConcentration);
                forecast.getParticulateMatter().setStatus(BStatus.ok);
                pmFound = true;
              }
            }
          }
        }
        catch(Exception exep) {
          // Allow continue to parse remaining quotes, even if can't parse one.
          log.log(Level.WARNING, "Difficulty parsing EPA air quality forecast.", exep);
        }
      }

      // If corresponding quote wasn't found, set value and status to null
      if (!ozoneFound) {
        // Clearing here also removes values left by an earlier poll, so a day with no matching
        // entry never keeps an old value with ok status.
        forecast.getOzone().setValue(Double.NaN);
        forecast.getOzone().setStatus(BStatus.nullStatus);
      }
      if (!pmFound) {
        forecast.getParticulateMatter().setValue(Double.NaN);
        forecast.getParticulateMatter().setStatus(BStatus.nullStatus);
      }
    }
    // The same array that was passed in is returned, with its elements updated in place.
    return forecasts;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  BNwsWeatherProvider provider;
  private static final Logger log = Logger.getLogger("weather");
  /**
   * FeedReader throws on the redirect that brings its count to this value, so at most four
   * redirects are followed.
   */
  private static final int MAX_REDIRECTS = 5;

}
