package com.tridium.weather.nws;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.tridium.sys.Nre;

/**
 * J39: lookups in the weather station list that the weather module ships.
 */
public class NwsStationListTest
{
  @Test
  public void looksUpStations()
    throws Exception
  {
    Nre.init();
    NwsStationList list = new NwsStationList();
    assertTrue(Arrays.asList(list.getStates()).containsAll(Arrays.asList("VA", "IL")));
    assertArrayEquals(new String[] { "Chicago Midway Airport", "Chicago O'Hare International Airport" },
      list.getLocations("IL"));
    assertEquals("KRIC", list.getStationId("Richmond International Airport", "VA"));
    assertEquals("", list.getStationId("Richmond International Airport", "IL"));
    assertEquals("KORD", list.searchStationId("o'hare", "il"));
    assertNull(list.searchStationId("nowhere", "VA"));

    NwsStationList.Station ric = list.getStation("KRIC");
    assertEquals("Richmond International Airport, VA", ric.toString());
    assertEquals(37.505, ric.latitude, 0.01);
    assertEquals(-77.320, ric.longitude, 0.01);
    assertEquals("23150", ric.zipCode);
    assertNull(list.getStation("XXXX"));
    assertEquals("Richmond International Airport, VA", new BNwsWeatherProvider().toString(null));
  }
}
