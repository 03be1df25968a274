/*
 * Builds the weather module's station list offline from three inputs in a fixed working directory:
 * a whitespace-separated zip code file, a pipe-separated alert zone file and an XML station index.
 * Each station is linked to its nearest alert zone and zip code within 150 km, the stations are
 * sorted by state then id, and the result is written as an XML list and a KML placemark file. All
 * four inputs must exist before any loading starts. The first command-line argument overrides the
 * XML output path and the second the KML path. Station, AlertZone and ZipCode share the Position
 * interface, so one great-circle distance function serves both matching passes.
 */
package com.tridium.weather.nws;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;

public class NwsStationListLoader
{
  public static void main(String[] args) throws Exception
  {
    // Paths are formed by plain concatenation with workingDirectory, which therefore ends with a
    // separator.
    String zipCodeFileName = "2016_Gaz_zcta_national.txt";
    String advisoryZoneFileName = "bp16jn16.dbx";
    String weatherStationFileName = "index.xml";
    String workingDirectory = "c:\\weatherUpdate\\";

    //Make sure the working directory exists
    if (!(new File(workingDirectory).exists()))
    {
      // Each missing input stops the run before any file is read or written.
      System.out.println("Please ensure working directory exists");
      return;
    }

    if (!(new File(workingDirectory + zipCodeFileName).exists()))
    {
      System.out.println("Please ensure zip code file exists");
      return;
    }

    if (!(new File(workingDirectory + advisoryZoneFileName).exists()))
    {
      System.out.println("Please ensure advisory zone file exists");
      return;
    }

    if (!(new File(workingDirectory + weatherStationFileName).exists()))
    {
      System.out.println("Please ensure weather station file exists");
      return;
    }

    System.out.print("Loading zip code data...");
    LinkedList<ZipCode> zipCodeList = new LinkedList<>();

    BufferedReader zipCodeReader = new BufferedReader(new FileReader(workingDirectory + zipCodeFileName));
    String zipLine;

    while ((zipLine = zipCodeReader.readLine()) != null)
    {
      // Fields are split on runs of whitespace. Field 0 is the code and fields 5 and 6 are
      // latitude and longitude.
      String[] entries = zipLine.split("\\s+");
      // Any line whose first field starts with G is skipped.
      if (!entries[0].startsWith("G"))
      {
        zipCodeList.add(new ZipCode(entries[0], Double.parseDouble(entries[5]), Double.parseDouble(entries[6])));
      }
    }

    System.out.println("done");

    System.out.print("Loading weather advisory zones...");
    final LinkedList<AlertZone> alertZonesList = new LinkedList<>();
    BufferedReader alertZoneReader = new BufferedReader(new FileReader(workingDirectory + advisoryZoneFileName));
    String alertLine;

    while ((alertLine = alertZoneReader.readLine()) != null)
    {
      try
      {
        String[] lineArray = TextUtil.split(alertLine, '|');
        // A line is used only if it has at least 10 fields and field 4 is longer than two
        // characters. The zone code joins fields 0 and 1 with a Z, so "VA" and "061" give
        // "VAZ061".
        if (lineArray.length >= 10 && lineArray[4].length() > 2)
        {
          alertZonesList.add(new AlertZone(lineArray[3], lineArray[0] + 'Z' + lineArray[1], Double.parseDouble(lineArray[9]), Double.parseDouble(lineArray[10])));
        }
      }
      catch (Exception e)
      {
        // A line that throws while parsing is printed and skipped, and loading continues.
        System.out.print("Unable to process: " + alertLine + "...");
      }
    }
    System.out.println("done");

    System.out.print("Loading NWS station data...");
    LinkedList<Station> stationsList = new LinkedList<>();

    XElem elem = XParser.make(new File(workingDirectory + weatherStationFileName)).parse();
    // Only station children of the index root are read.
    XElem[] stations = elem.elems("station");

    for (XElem station : stations)
    {
      final XText idX = station.elem("station_id").text();

      // A station_id element with no text yields a null XText, and that station is dropped.
      if (idX != null)
      {
        String id = idX.string();
        // A station is kept unless its latitude and longitude are both exactly 0.
        double lat = Double.parseDouble(station.elem("latitude").text().string());
        double lon = Double.parseDouble(station.elem("longitude").text().string());

        // Make sure we do not add invalid positions.
        if (lat != 0 || lon != 0)
        {
          String state = station.elem("state").text().string();
          // The name is escaped because it is written verbatim into an XML attribute and into KML
          // element text.
          String descr = escapeXml(station.elem("station_name").text().string());

          stationsList.add(new Station(id, state, descr, lat, lon));
        }
      }
    }

    System.out.println("done");

    System.out.print("Correlating data...");

    //For each station, get the list of all alert zones and find the nearest zone; also find the nearest zip code
    for (final Object aStationsList : stationsList)
    {
      Station station = (Station) aStationsList;
      // Each station is scanned against every zone and then every zip code, so the work grows with
      // stations times entries.
      Iterator<AlertZone> iterator = alertZonesList.iterator();

      AlertZone nearestZone = null;
      double nearestDistance = Double.MAX_VALUE;

      while (iterator.hasNext())
      {
        AlertZone zone = iterator.next();
        double distance = distance(zone, station);

        // The 150 limit is in kilometres because distance uses R in km. A zone 200 km away is
        // never linked. The strict < keeps the earlier entry in file order on a tie.
        if (distance < nearestDistance && distance < 150)
        {
          nearestDistance = distance;
          nearestZone = zone;
        }
      }

      //If we have an alert link it in
      if (nearestZone != null)
      {
        station.zone = nearestZone;
      }

      //Find nearest zip code
      Iterator<ZipCode> zipIterator = zipCodeList.iterator();

      ZipCode nearestZipCode = null;
      double nearestZipDistance = Double.MAX_VALUE;

      while (zipIterator.hasNext())
      {
        ZipCode zip = zipIterator.next();
        double distance = distance(zip, station);

        // Same nearest-match rule as for zones: strictly closer and under 150 km, else zipCode
        // stays null.
        if (distance < (nearestZipDistance) && distance < 150)
        {
          nearestZipDistance = distance;
          nearestZipCode = zip;
        }

      }

      //If we have a zip code link it in

      if (nearestZipCode != null)
      {
        station.zipCode = nearestZipCode;
      }
    }

    System.out.println("done");

    System.out.print("Sorting data...");
    final Station[] stationsListArray = stationsList.toArray(new Station[stationsList.size()]);
    // Orders by state, then by id within a state. For example, (NC, KRDU) comes before (VA, KORF),
    // which comes before (VA, KRIC).
    SortUtil.sort(stationsListArray, stationsListArray, new Comparator()
    {
      @Override
      public int compare(Object o1, Object o2)
      {
        Station first = (Station) o1;
        Station second = (Station) o2;

        // signum reduces compareTo to -1, 0 or 1, so the three cases cover every result.
        switch (Integer.signum(first.state.compareTo(second.state)))
        {
          case -1:
            return -1;
          case 0:  {
            return first.id.compareTo(second.id);
          }
          case 1:
            return 1;

          default:
            return 0;
        }
      }
    });
    System.out.println("done");

    System.out.print("Writing nwsStationList.xml file...");
    FileOutputStream fileStream;
    // The first argument, if given, replaces the default XML output path.
    if (args.length > 0)
    {
      fileStream = new FileOutputStream(args[0]);
    }
    else
    {
      fileStream = new FileOutputStream(workingDirectory + "nwsStationList.xml");
    }
    PrintStream out = new PrintStream(fileStream);

    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    out.println("<nwsStationList>");


    for (Station station : stationsListArray)
    {
      // Each station becomes one self-closing s element with the short attributes s, i, n, x, y, z
      // and c that NwsStationList.loadStationList reads back. A station with no name gets only s
      // and i.
      out.print("\t<s ");
      out.print("s=\"" + station.state + "\" ");
      out.print("i=\"" + station.id + "\" ");
      if (station.descr != null && !station.descr.isEmpty())
      {
        out.print("n=\"" + station.descr + "\" ");
      }
      if (station.descr != null && !station.descr.isEmpty())
      {
        out.print("x=\"" + station.lat + "\" ");
        out.print("y=\"" + station.lon + "\" ");
        // z and c are left out when no zone or zip code was found within 150 km.
        if (station.zone != null)
          out.print("z=\"" + station.zone.zone + "\" ");
        if (station.zipCode != null)
          out.print("c=\"" + station.zipCode.code + "\" ");

      }

      out.print("/>\n");
    }

    out.println("</nwsStationList>");

    fileStream.close();

    System.out.println("done");

    // Prints a status line only; no processing happens here.
    System.out.println("Reticulating splines...done");

    System.out.print("Writing nwsStationList.kml file...");
    FileOutputStream kmlStream;
    // The second argument, if given, replaces the default KML output path.
    if (args.length > 1)
    {
      kmlStream = new FileOutputStream(args[1]);
    }
    else
    {
      kmlStream = new FileOutputStream(workingDirectory + "nwsStationList.kml");
    }

    PrintStream kmlOut = new PrintStream(kmlStream);

    kmlOut.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    kmlOut.println("<kml xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
    kmlOut.println("\t<Document>");

    for (Station station : stationsListArray)
    {
      // Only named stations become placemarks, matching the stations that get coordinates in the
      // XML file.
      if (station.descr != null && !station.descr.isEmpty())
      {
        kmlOut.println("\t\t<Placemark>");
        kmlOut.println("\t\t\t<name>" + station.descr + " [" + station.id + "]</name>");
        kmlOut.println("\t\t\t<Point>");
        // KML lists longitude before latitude. Latitude 37.616 and longitude -77.636 give
        // "-77.636,37.616,0".
        kmlOut.println("\t\t\t\t<coordinates>" + station.lon + ',' + station.lat + ",0</coordinates>");
        kmlOut.println("\t\t\t</Point>");
        kmlOut.println("\t\t</Placemark>");
      }
    }

    kmlOut.println("\t</Document>");
    kmlOut.println("</kml>");

    kmlStream.close();

    System.out.println("done");
  }

  /**
   * XML escape string
   */
  private static String escapeXml(String stringToEscape)
  {
    // The five XML special characters become entity references. Any character above 0x7e becomes a
    // numeric reference, so é (233) becomes "&#233;".
    StringBuilder escapedXML = new StringBuilder();

    for (int i = 0; i < stringToEscape.length(); i++)
    {
      char c = stringToEscape.charAt(i);

      switch (c)
      {
        case '<':
          escapedXML.append("&lt;");
          break;
        case '>':
          escapedXML.append("&gt;");
          break;
        case '"':
          escapedXML.append("&quot;");
          break;
        case '&':
          escapedXML.append("&amp;");
          break;
        case '\'':
          escapedXML.append("&apos;");
          break;
        default:
          if (c > 0x7e) {
            escapedXML.append("&#").append((int) c).append(";");
          }
          else
            escapedXML.append(c);
      }
    }
    return escapedXML.toString();
  }

  /**
   * Great-circle distance in km by the spherical law of cosines with Earth radius 6371. Two
   * equator points one degree of longitude apart give acos(cos 1°) ≈ 0.01745 rad, times 6371, ≈
   * 111.2 km.
   */
  private static double distance(Position position1, Position position2)
  {
    double degToRad = Math.PI / 180;
    double lon1 = position1.getLon() * degToRad;
    double lat1 = position1.getLat() * degToRad;

    double lon2 = position2.getLon() * degToRad;
    double lat2 = position2.getLat() * degToRad;

    double R = 6371; // km

    return Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1)) * R;
  }

  /**
   * Gives stations, zones and zip codes a common latitude and longitude view, so distance accepts
   * any pair of them.
   */
  private interface Position
  {
    double getLon();

    double getLat();
  }

  /**
   * Holds one parsed index entry plus the nearest zone and zip code found during correlation; both
   * stay null when nothing is within range.
   */
  private static class Station implements Position
  {
    String id;
    AlertZone zone;
    ZipCode zipCode;
    String state;
    String descr;

    double lat;
    double lon;

    public Station(String name, String state, String descr, double lat, double lon)
    {
      // The constructor's first parameter is stored as the station id.
      this.id = name;
      this.state = state;
      this.lat = lat;
      this.lon = lon;
      this.descr = descr;
    }

    public String toString()
    {
      return (id + '\t' + zone.descr + " (" + zone.zone + ") " + distance(zone, this) + ' ' + lat + ',' + lon);
    }

    @Override
    public double getLon()
    {
      return lon;
    }

    @Override
    public double getLat()
    {
      return lat;
    }
  }

  /**
   * zone holds the joined code written as the z attribute, and descr holds field 3 of the source
   * line.
   */
  private static class AlertZone implements Position
  {
    String zone;
    String descr;
    double lat;
    double lon;

    private AlertZone(String descr, String zone, double lat, double lon)
    {
      this.descr = descr;
      this.zone = zone;
      this.lat = lat;
      this.lon = lon;
    }

    @Override
    public double getLon()
    {
      return lon;
    }

    @Override
    public double getLat()
    {
      return lat;
    }
  }

  /**
   * code is the first field of a zip code line and is written as the c attribute.
   */
  private static class ZipCode implements Position
  {
    String code;
    double lat;
    double lon;

    private ZipCode(String zipCode, double lat, double lon)
    {
      this.code = zipCode;
      this.lat = lat;
      this.lon = lon;
    }

    public String toString()
    {
      return code;
    }

    @Override
    public double getLon()
    {
      return lon;
    }

    @Override
    public double getLat()
    {
      return lat;
    }
  }
}
