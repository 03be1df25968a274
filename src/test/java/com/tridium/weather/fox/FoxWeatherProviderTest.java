/*
 * Starts a station with a weather service and puts a source report with current conditions and a
 * two-day forecast in the station root. A second report, whose fox provider names this station and
 * the source's slot ord, is added before a loopback fox session is opened. The test polls until
 * the copy holds the source's values, then checks them and an ok status. It then points the ord at
 * a missing slot and waits until the copy faults and its data goes stale.
 */
package com.tridium.weather.fox;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.alarm.ConsoleRecipientTest;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

import java.io.File;

import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BStation;
import javax.baja.util.BServiceContainer;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;

import org.junit.jupiter.api.Test;

/**
 * J37: a weather report whose fox provider copies the current conditions and
 * forecast of a report in another station, reached over a loopback fox
 * session to this station, from steady state on when the report starts before
 * the station network; an ord that does not resolve faults the report.
 */
public class FoxWeatherProviderTest
{
  @Test
  public void copiesReportOverFox() throws Exception
  {
    Nre.init();
    File home = new File(Nre.niagaraUserHome, "stations/test");
    home.mkdirs();
    // The station home sits under the user home at stations/test; the same path is used by the
    // other station tests.
    Station.start(home, new File(home, "config.bog"), new BStation());
    Station.station.add("Services", new BServiceContainer());
    BWeatherService service = new BWeatherService();
    Station.station.get("Services").asComponent().add("WeatherService", service);

    BWeatherReport source = new BWeatherReport();
    source.setProvider(new BFoxWeatherProvider());
    // The source itself is set to fault, yet the copy is expected to end ok, so the copy's status
    // is not taken from the source.
    source.setStatus(BStatus.fault);
    source.getCurrent().setTemp(new BStatusNumeric(72));
    source.getCurrent().setWeatherSummary(new BStatusString("Sunny"));
    BForecast[] days = { new BForecast(), new BForecast() };
    days[0].setHigh(new BStatusNumeric(80));
    days[1].setHigh(new BStatusNumeric(65));
    source.setForecast(days);
    Station.station.add("foxWeatherSource", source);

    BWeatherReport copy = new BWeatherReport();
    BFoxWeatherProvider provider = new BFoxWeatherProvider();
    provider.setStationName("self");
    provider.setOrd(BOrd.make("slot:/foxWeatherSource"));
    copy.setProvider(provider);
    service.add("copy", copy);
    // The copy already exists when the session opens, so it has to pick up the source once the
    // session is there.
    ConsoleRecipientTest.foxToSelf();
    // Polls up to 200 × 50 ms = 10 s for the summary, the value checked as the sign that a copy
    // has arrived.
    for (int i = 0; i < 200 && !"Sunny".equals(copy.getCurrent().getWeatherSummary().getValue()); ++i) Thread.sleep(50);

    assertEquals(72.0, copy.getCurrent().getTemp().getValue());
    assertEquals("Sunny", copy.getCurrent().getWeatherSummary().getValue());
    assertEquals(80.0, copy.getForecast()[0].getHigh().getValue());
    assertEquals(65.0, copy.getForecast()[1].getHigh().getValue());
    assertEquals(BStatus.ok, copy.getStatus());

    // The new ord names no slot in the station. Polling then waits up to 100 × 50 ms = 5 s for the
    // current conditions to go stale.
    provider.setOrd(BOrd.make("slot:/foxWeatherMissing"));
    for (int i = 0; i < 100 && !copy.getCurrent().getStatus().isStale(); ++i) Thread.sleep(50);
    assertTrue(copy.getStatus().isFault());
    assertTrue(copy.getCurrent().getStatus().isStale());
    assertTrue(copy.getForecast()[0].getStatus().isStale());
  }
}
