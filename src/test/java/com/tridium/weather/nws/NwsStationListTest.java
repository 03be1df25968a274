/*
 * Looks up states, locations and stations in the weather station list that the weather module
 * ships. It then runs the station-list loader and the forecast reader as separate programs in a
 * temporary directory and checks what they write and print. The forecast reader reaches a local
 * weather server as its HTTP proxy, and the test checks the request path and query it sends.
 */
package com.tridium.weather.nws;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.sys.Nre;
import com.tridium.weather.server.WeatherServer;

/**
 * J39: lookups in the weather station list that the weather module ships;
 * the station-list loader and forecast reader mains, each run as a program.
 */
public class NwsStationListTest
{
  @Test
  public void looksUpStations()
    throws Exception
  {
    // The list is built after Nre.init, as it reads the station data the module ships.
    Nre.init();
    NwsStationList list = new NwsStationList();
    assertTrue(Arrays.asList(list.getStates()).containsAll(Arrays.asList("VA", "IL")));
    assertArrayEquals(new String[] { "Chicago Midway Airport", "Chicago O'Hare International Airport" },
      list.getLocations("IL"));
    assertEquals("KRIC", list.getStationId("Richmond International Airport", "VA"));
    // A known name in the wrong state gives an empty string, whereas a search with no match gives
    // null.
    assertEquals("", list.getStationId("Richmond International Airport", "IL"));
    // The search matches part of a name, in either letter case, and accepts the state in lower
    // case.
    assertEquals("KORD", list.searchStationId("o'hare", "il"));
    assertNull(list.searchStationId("nowhere", "VA"));

    NwsStationList.Station ric = list.getStation("KRIC");
    assertEquals("Richmond International Airport, VA", ric.toString());
    assertEquals(37.505, ric.latitude, 0.01);
    assertEquals(-77.320, ric.longitude, 0.01);
    assertEquals("23150", ric.zipCode);
    assertNull(list.getStation("XXXX"));
    // A freshly made provider shows the same text as the KRIC station.
    assertEquals("Richmond International Airport, VA", new BNwsWeatherProvider().toString(null));
  }

  /**
   * The loader reads its zip code, advisory zone and station files from its
   * working directory ("c:\weatherUpdate\" names files in the current one
   * here) and writes the station list, sorted by state and id, each station
   * with the nearest zone and zip code within 150 km, and a KML file.
   */
  @Test
  public void stationListLoaderMain(@TempDir Path dir)
    throws Exception
  {
    // The loader's input paths begin with this prefix, so each file is written at prefix plus file
    // name under the working directory.
    String in = "c:\\weatherUpdate\\";
    Files.createDirectory(dir.resolve(in));
    // Zip code rows, whitespace-separated, with latitude and longitude as the last two columns:
    // 23150 lies near Richmond and 60666 near O'Hare.
    Files.writeString(dir.resolve(in + "2016_Gaz_zcta_national.txt"),
      "GEOID ALAND AWATER ALAND_SQMI AWATER_SQMI INTPTLAT INTPTLONG\n23150 1 2 3 4 37.50 -77.25\n60666 1 2 3 4 41.97 -87.90\n");
    // Pipe-separated zone rows, with state and zone number first and latitude and longitude last.
    // The zone id joins them with a Z: VA and 520 give VAZ520.
    Files.writeString(dir.resolve(in + "bp16jn16.dbx"),
      "VA|520|AKQ|Eastern Henrico|VA520|Henrico|51087|E|se|37.52|-77.28\nIL|014|LOT|Central Cook|IL014|Cook|17031|C|ne|41.84|-87.82\n");
    // Four stations: XXXX in state AA is left out of the output, and PANC lies far from every zip
    // code and zone.
    Files.writeString(dir.resolve(in + "index.xml"), "<wx_station_index>"
      + station("KRIC", "VA", "Richmond International Airport", "37.505", "-77.32")
      + station("PANC", "AK", "Anchorage", "61.17", "-150.0") + station("XXXX", "AA", "Nowhere", "0", "0")
      + station("KORD", "IL", "Chicago O'Hare", "41.98", "-87.9") + "</wx_station_index>");

    // No JVM options; the two arguments name the list and KML files to write.
    String out = run(dir, NwsStationListLoader.class, List.of(), "list.xml", "list.kml");
    assertTrue(out.startsWith("Loading zip code data...done\n"), out);
    assertTrue(out.endsWith("Writing nwsStationList.kml file...done\n"), out);
    XElem[] s = XParser.make(dir.resolve("list.xml").toFile()).parse().elems("s");
    // XXXX is gone, and the rest are sorted by state: AK, IL, VA.
    assertEquals(3, s.length);
    // No zone or zip code lies within 150 km of Anchorage, so both attributes are absent and print
    // as null.
    assertEquals("AK PANC Anchorage 61.17 -150.0 null null", entry(s[0]));
    // KORD at 41.98,-87.9 takes zip code 60666 at 41.97,-87.90 and zone ILZ014 at 41.84,-87.82.
    assertEquals("IL KORD Chicago O'Hare 41.98 -87.9 ILZ014 60666", entry(s[1]));
    assertEquals("VA KRIC Richmond International Airport 37.505 -77.32 VAZ520 23150", entry(s[2]));
    XElem kml = XParser.make(dir.resolve("list.kml").toFile()).parse().elem("Document");
    // Placemarks follow the list order, named "station name [id]", with coordinates written as
    // longitude,latitude,0.
    assertEquals("Chicago O'Hare [KORD]", kml.elems("Placemark")[1].elem("name").text().string());
    assertEquals("-77.32,37.505,0", kml.elems("Placemark")[2].elem("Point").elem("coordinates").text().string());
  }

  /**
   * The forecast reader prints each day of the forecast that the stand-in
   * weather server answers, reached as the HTTP proxy for the public host.
   */
  @Test
  public void forecastReaderMain(@TempDir Path dir)
    throws Exception
  {
    // The feed sits at the path the reader requests, under the directory the server serves.
    Path feed = dir.resolve("xml/sample_products/browser_interface/ndfdBrowserClientByDay.php");
    Files.createDirectories(feed.getParent());
    Files.writeString(feed, "<dwml><data><parameters>"
      + "<temperature type=\"maximum\"><value>50</value><value>55</value></temperature>"
      + "<temperature type=\"minimum\"><value>30</value><value>35</value></temperature>"
      + "<probability-of-precipitation><value>20</value><value>40</value><value>60</value><value>80</value>"
      + "</probability-of-precipitation><weather><weather-conditions weather-summary=\"Mostly Sunny\"/>"
      + "<weather-conditions weather-summary=\"Rain Likely\"/></weather></parameters></data></dwml>");
    // Free ports are picked and handed over as system properties ahead of start.
    int port = freePort();
    System.setProperty("weather.server.port", "" + port);
    System.setProperty("weather.server.httpsPort", "" + freePort());
    WeatherServer server = WeatherServer.start(dir.toFile());
    try
    {
      // The child JVM uses the local server as its HTTP proxy, so requests meant for the public
      // host reach it. Arguments: latitude, longitude and two days.
      String out = run(dir, NwsForecastReader.class, List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port), "40.5", "-80.25", "2");
      String[] lines = out.split("\n");
      // Day two's lines come last. Its chance of precipitation averages its two twelve-hour
      // values: (60 + 80) / 2 = 70.
      assertEquals(12, lines.length, out);
      assertEquals(List.of("  high: 55.0 {ok}", "   low: 35.0 {ok}", "   cop: 70.0 {ok}", "   sum: Rain Likely {ok}"),
        Arrays.asList(lines).subList(8, 12));
      assertTrue(server.getRequests().get(0).startsWith(
        "/xml/sample_products/browser_interface/ndfdBrowserClientByDay.php?&lat=40.5&lon=-80.25&format=24+hourly"), server.getRequests().toString());
      assertTrue(server.getRequests().get(0).endsWith("&numDays=2"));
    }
    finally
    {
      // Stopped in finally, so a failed assertion does not leave the ports bound.
      server.stop();
    }
  }

  private static String station(String id, String state, String name, String lat, String lon)
  {
    return "<station><station_id>" + id + "</station_id><state>" + state + "</state><station_name>"
      + name + "</station_name><latitude>" + lat + "</latitude><longitude>" + lon + "</longitude></station>";
  }

  private static String entry(XElem s)
  {
    // Zone and zip code are read with a null default, so a missing attribute prints as "null".
    return s.get("s") + ' ' + s.get("i") + ' ' + s.get("n") + ' ' + s.get("x") + ' ' + s.get("y") + ' '
      + s.get("z", null) + ' ' + s.get("c", null);
  }

  private static int freePort()
    throws Exception
  {
    // Port 0 makes the system pick a free port, which is read before the socket closes.
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  /**
   * Run the class's main as a program in a JVM of its own, in the directory,
   * with the JVM options; return its stdout.
   */
  private static String run(Path dir, Class<?> main, List<String> options, String... args)
    throws Exception
  {
    // The child runs the same java binary with the same class path and Niagara home properties, so
    // it finds the same classes and shipped data.
    List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().get(),
      "-cp", System.getProperty("java.class.path"), "-Dniagara.home=" + System.getProperty("niagara.home"),
      "-Dniagara.user.home=" + System.getProperty("niagara.user.home")));
    cmd.addAll(options);
    cmd.add(main.getName());
    cmd.addAll(Arrays.asList(args));
    File err = dir.resolve("stderr.txt").toFile();
    // Standard error goes to a file, so its text can be shown if the exit code is not 0.
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(err).start();
    // Standard output is read to the end before waitFor, so the child cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), Files.readString(err.toPath()));
    return out;
  }
}
