package com.tridium.weather.nws;

import java.util.ArrayList;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * NwsStationList provides a mechanism for accessing the full list of
 * available NWS weather stations.
 */
public final class NwsStationList
{
  public NwsStationList()
  {
    // The station list is static and loaded once by the first constructor call. If loading fails,
    // list stays null and the lookups below fail.
    if (list == null) loadStationList(); 
  }

  /**
   * Grouping information of stations.
   */
  public static class Station
  {
    public String state;
    public String id;
    public String name;
    public double latitude;
    public double longitude;
    public String zone;                    // alert zone code
    public String zipCode;                 // nearest zip code

    @Override
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append(name);
      buf.append(", ").append(state);
      return buf.toString();
    }
  }
  
  /**
   * All available US states.
   */
  public String[] getStates()
  {
    ArrayList<String> temp = new ArrayList<String>();
    for(Station s : list) 
    { 
      // Stations with an empty name or a zero latitude or longitude are hidden from the state and
      // location lists. States are kept in first-seen file order.
      if (!temp.contains(s.state) && !s.name.isEmpty() && (s.latitude != 0) && (s.longitude != 0))
      {
        temp.add(s.state); 
      }
    }
    return temp.toArray(new String[temp.size()]);
  }

  /**
   * Locations within the specified US state.
   */
  public String[] getLocations(String state)
  {
    ArrayList<String> temp = new ArrayList<String>();
    for(Station s : list) 
    {
      // This uses the same visibility filter as getStates, so every returned name belongs to a
      // listed state.
      if (state.equals(s.state) && !s.name.isEmpty() && (s.latitude != 0) && (s.longitude != 0))
      {
        temp.add(s.name);
      }
    }
    return temp.toArray(new String[temp.size()]);
  }
  
  /**
   * Get the NWS station ID based on the specified
   * name and state.
   */
  public String getStationId(String name, String state)
  {
    // A null argument gives an empty string, and so does no match.
    if (name == null || state == null) return "";

    for(Station s : list) 
    {
      if (name.equals(s.name) && state.equals(s.state)) return s.id;
    }
    return "";
  }

  /**
   * Search the stations list for state string and partial station name
   */
  public String searchStationId(String name, String state)
  {
    for(Station s: list) 
    {
      // This is a case-insensitive substring match on the name. The first station in list order
      // wins, and no match returns null.
      if ((s.name.toLowerCase().contains(name.toLowerCase()) && (state.equalsIgnoreCase(s.state)))) return s.id;
    }
    return null;
  }
  
  /**
   * Get station entry data for the specified station ID.
   */
  public Station getStation(String id)
  {
    // Returns null when no station has this id.
    for(Station s : list) { if (s.id.equals(id)) return s; }
    return null;
  }

  private static void loadStationList()
  {
    try
    {
      BOrd ord = BOrd.make("module://weather/com/tridium/weather/nws/nwsStationList.xml");
      BIFile file = (BIFile)ord.resolve().get();
      XParser parser = XParser.make(file.getInputStream());
      XElem elem = parser.parse();
      
      XElem[] items = elem.elems();
      // Every child element becomes a station, in file order. The attribute names match those
      // written by NwsStationListLoader.
      list = new Station[items.length];
      
      for(int i=0; i<list.length; ++i)
      {
        Station s = new Station();
        s.state     = items[i].get("s", "");
        s.id        = items[i].get("i", "");
        s.name      = items[i].get("n", "");
        // A missing coordinate is NaN rather than 0, so the zero-coordinate filters above do not
        // exclude it.
        s.latitude  = items[i].getd("x", Double.NaN);
        s.longitude = items[i].getd("y", Double.NaN);
        s.zone      = items[i].get("z", null);
        s.zipCode   = items[i].get("c", null);
        list[i] = s;
      }
    }
    catch (Exception e) 
    { 
      e.printStackTrace(); 
    }
  }

  private static Station[] list = null;
}
