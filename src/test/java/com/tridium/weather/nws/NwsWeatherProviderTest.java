/*
 * Starts a local weather server that serves files written under a shared temp root, then a station
 * with alarm and weather services. Each test adds a weather report whose NWS provider has all four
 * hosts set to the loopback address, and waits until its forecast and last update are filled. The
 * tests check current conditions, air quality, the forecast, an advisory with its alarm, and
 * reading feed times under a Korean default locale. The files the helpers write, and the requests
 * the server records, are shared by all tests.
 */
package com.tridium.weather.nws;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;
import javax.baja.util.BServiceContainer;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;
import javax.baja.weather.BWeatherState;
import javax.baja.weather.BWindDirection;
import javax.baja.weather.advisory.BAdvisory;
import javax.baja.weather.advisory.BAdvisoryUrgency;
import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.weather.AirQualityIndexUtil;
import com.tridium.weather.server.WeatherServer;

/**
 * J36: weather reports in a running station's weather service are updated
 * through their NWS provider, whose hosts point at the stand-in weather
 * server on the loopback address: current conditions, air quality,
 * forecast, and advisories with their alarm.
 */
public class NwsWeatherProviderTest
{
  /**
   * Root of the files the server serves. The fields are set once in start and shared by every
   * test.
   */
  @TempDir static Path root;
  static WeatherServer server;
  static BWeatherService service;
  static BAlarmService alarms;

  @Test
  public void updatesConditionsAndForecast()
    throws Exception
  {
    BWeatherReport report = report("richmond", "KRIC");
    BCurrentConditions current = report.getCurrent();
    assertEquals(45.0, current.getTemp().getValue());
    assertEquals(60.0, current.getHumidity().getValue());
    // The feed's "Northwest" wind direction maps to the NORTHWEST ordinal.
    assertEquals(BWindDirection.NORTHWEST, current.getWindDirection().getValue().getOrdinal());
    assertEquals("Partly Cloudy", current.getWeatherSummary().getValue());
    assertEquals(BWeatherState.PARTLY_CLOUDY, current.getState().getValue().getOrdinal());
    assertEquals(BStatus.ok, current.getTemp().getStatus());
    assertFalse(current.getStatus().isStale() || current.getStatus().isFault());
    // The expected concentrations come from the indices in the current air quality file: 51 for
    // ozone and 25 for PM2.5.
    assertEquals(AirQualityIndexUtil.aqiToOzoneConcentration(51), current.getOzone().getValue());
    assertEquals(AirQualityIndexUtil.aqiToParticulateConcentration(25), current.getParticulateMatter().getValue());
    // The location text comes from the current observation file, which every report call writes
    // with Richmond, VA.
    assertEquals("Richmond, VA", ((BNwsWeatherProvider)report.getProvider()).getLocation());

    BForecast[] days = report.getForecast();
    // An outlook of 2 gives two forecast days, although the feed holds four precipitation values.
    assertEquals(2, days.length);
    assertEquals(50.0, days[0].getHigh().getValue());
    assertEquals(35.0, days[1].getLow().getValue());
    // Each day averages its two twelve-hour chances: (20 + 40) / 2 = 30 and (60 + 80) / 2 = 70.
    assertEquals(30.0, days[0].getPrecipChance().getValue());
    assertEquals(70.0, days[1].getPrecipChance().getValue());
    // "Mostly Sunny" maps to PARTLY_CLOUDY and "Rain Likely" to RAIN.
    assertEquals(BWeatherState.PARTLY_CLOUDY, days[0].getState().getValue().getOrdinal());
    assertEquals(BWeatherState.RAIN, days[1].getState().getValue().getOrdinal());
    // The air quality forecast has one entry, dated today, so only day 0 gets a value and day 1
    // stays null.
    assertEquals(AirQualityIndexUtil.aqiToParticulateConcentration(75), days[0].getParticulateMatter().getValue());
    assertTrue(days[1].getParticulateMatter().getStatus().isNull());
    // The request carries KRIC's zip code 23150 and the API key set on the service.
    assertTrue(server.getRequests().contains(
      "/aq/observation/zipCode/current/?format=application/xml&zipCode=23150&API_KEY=test-key"), server.getRequests().toString());
  }

  @Test
  public void raisesAdvisoryAlarm()
    throws Exception
  {
    // One feed entry with its urgency and a link to the alert file on the loopback host.
    write("cap/wwaatmget.php", "<feed><entry><urgency>Immediate</urgency>"
      + "<link href=\"https://127.0.0.1/cap/alert.php?x=1\"/></entry></feed>");
    // The alert took effect five minutes ago and expires in an hour, so it is active during the
    // test.
    write("cap/alert.php", "<alert><identifier>alert-1</identifier><status>Actual</status><scope>Public</scope>"
      + "<info><event>Tornado Warning</event><severity>Extreme</severity><certainty>Observed</certainty>"
      + "<effective>" + ZonedDateTime.now().minusMinutes(5).toOffsetDateTime() + "</effective>"
      + "<expires>" + ZonedDateTime.now().plusHours(1).toOffsetDateTime() + "</expires>"
      + "<description>A tornado was seen.</description><instruction>Take cover.</instruction></info></alert>");
    BWeatherReport report = report("chicago", "KORD");

    BAdvisory[] advisories = report.getCurrent().getAdvisories().getChildren(BAdvisory.class);
    assertEquals(1, advisories.length);
    assertEquals("Tornado Warning", advisories[0].getWeatherSummary().getValue());
    assertEquals(BWeatherState.TORNADO, advisories[0].getState().getValue().getOrdinal());
    assertEquals(BAdvisoryUrgency.IMMEDIATE, advisories[0].getUrgency().getValue().getOrdinal());
    assertEquals("Take cover.", advisories[0].getInstructions().getValue());
    assertEquals(BWeatherState.TORNADO, report.getCurrent().getState().getValue().getOrdinal());
    assertTrue(report.getStatus().isAlarm());
    // KORD's advisory zone ILZ014 is what the provider asks for.
    assertTrue(server.getRequests().contains("/cap/wwaatmget.php?x=ILZ014"), server.getRequests().toString());

    boolean alarmed = false;
    // The loop sleeps 100 ms after each pass, for up to 50 passes. It looks for an open alarm
    // whose message text is the event name.
    for (int i = 0; i < 50 && !alarmed; ++i, Thread.sleep(100))
      try (AlarmDbConnection conn = alarms.getAlarmDb().getDbConnection(null);
           Cursor<BAlarmRecord> c = conn.getOpenAlarms())
      {
        while (c.next()) alarmed |= "Tornado Warning".equals(c.get().getAlarmData().gets("msgText", null));
      }
    assertTrue(alarmed);
  }

  @Test
  public void readsFeedTimesUnderOtherLocale()
    throws Exception
  {
    Locale locale = Locale.getDefault();
    // Under this default locale the feed times must still parse. The finally block restores the
    // old default for the tests that follow.
    Locale.setDefault(Locale.KOREA);
    try
    {
      BWeatherReport report = report("korean", "KRIC");
      // The observation time is written in RFC 1123 form 20 minutes in the past, so a parsed value
      // is not null.
      assertFalse(report.getCurrent().getObserved().isNull());
      assertEquals(AirQualityIndexUtil.aqiToParticulateConcentration(75),
        report.getForecast()[0].getParticulateMatter().getValue());
    }
    finally
    {
      Locale.setDefault(locale);
    }
  }

  /**
   * Add a report for the station to the weather service and wait for its update.
   */
  private static BWeatherReport report(String name, String stationId)
    throws Exception
  {
    // Rewritten on each call, keyed by station id, with a time 20 minutes before now.
    write("xml/current_obs/" + stationId + ".xml", "<current_observation><location>Richmond, VA</location>"
      + "<observation_time_rfc822>" + ZonedDateTime.now().minusMinutes(20).format(DateTimeFormatter.RFC_1123_DATE_TIME)
      + "</observation_time_rfc822><weather>Partly Cloudy</weather><temp_f>45.0</temp_f>"
      + "<relative_humidity>60</relative_humidity><wind_dir>Northwest</wind_dir><wind_mph>10</wind_mph>"
      + "<pressure_in>30.12</pressure_in><dewpoint_f>32.0</dewpoint_f></current_observation>");
    BWeatherReport report = new BWeatherReport();
    // A new report already holds an NWS provider, so it is cast and set up rather than replaced.
    BNwsWeatherProvider provider = (BNwsWeatherProvider)report.getProvider();
    provider.setStationId(stationId);
    provider.setOutlook(2);
    provider.setConditionsServer("127.0.0.1");
    provider.setForecastServer("127.0.0.1");
    provider.setAirQualityHost("127.0.0.1");
    provider.setAdvisoriesServer("127.0.0.1");
    service.add(name, report);
    // Waits up to 200 × 100 ms = 20 s for both a forecast and a last update time.
    for (int i = 0; i < 200 && (report.getForecast().length == 0 || report.getCurrent().getLastUpdate().isNull()); ++i)
      Thread.sleep(100);
    return report;
  }

  @BeforeAll
  static void start()
    throws Exception
  {
    // Today in the US month/day/year pattern, so the air quality forecast entry lands on the first
    // forecast day.
    String today = LocalDate.now().format(DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US));
    write("xml/sample_products/browser_interface/ndfdBrowserClientByDay.php", "<dwml><data><parameters>"
      + "<temperature type=\"maximum\"><name>max</name><value>50</value><value>55</value></temperature>"
      + "<temperature type=\"minimum\"><name>min</name><value>30</value><value>35</value></temperature>"
      + "<probability-of-precipitation><value>20</value><value>40</value><value>60</value><value>80</value>"
      + "</probability-of-precipitation><weather><weather-conditions weather-summary=\"Mostly Sunny\"/>"
      + "<weather-conditions weather-summary=\"Rain Likely\"/></weather></parameters></data></dwml>");
    write("aq/observation/zipCode/current/index.xml", "<ObsByZipList>"
      + "<ObsByZip><AQI>25</AQI><ParameterName>PM2.5</ParameterName></ObsByZip>"
      + "<ObsByZip><AQI>51</AQI><ParameterName>OZONE</ParameterName></ObsByZip></ObsByZipList>");
    write("aq/forecast/zipCode/index.xml", "<ForecastByZipList><ForecastByZip><DateForecast>" + today
      + " 12:00:00 AM</DateForecast><AQI>75</AQI><ParameterName>PM2.5</ParameterName></ForecastByZip></ForecastByZipList>");
    server = WeatherServer.start(root.toFile());
    // HTTPS connections made in this JVM use the server's client context by default.
    HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());

    // The station starts after the server, so the first update of a report already finds the files
    // served.
    Nre.init();
    File home = new File(Nre.niagaraUserHome, "stations/test");
    home.mkdirs();
    Station.start(home, new File(home, "config.bog"), new BStation());
    BComponent services = new BServiceContainer();
    Station.station.add("Services", services);
    // The alarm service is needed for the advisory alarm that raisesAdvisoryAlarm reads back.
    services.add("AlarmService", alarms = new BAlarmService());
    service = new BWeatherService();
    // This key is expected in the air quality request query.
    service.setAirQualityApiKey("test-key");
    services.add("WeatherService", service);
  }

  @AfterAll
  static void stop()
  {
    // Runs once after all tests, as the server is shared by them.
    server.stop();
  }

  private static void write(String path, String text)
    throws Exception
  {
    Path f = root.resolve(path);
    // Parent directories are created first, since the paths nest several levels deep.
    Files.createDirectories(f.getParent());
    Files.writeString(f, text);
  }
}
