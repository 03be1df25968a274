package javax.baja.sys;

import com.tridium.sys.station.Station;

/**
 * BStation is the root component of a station.
 */
public class BStation
  extends BComponent
{
  /**
   * The name defaults to "station".
   */
  public static final Property stationName = newProperty(0, "station", null);

  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  /**
   * Facets describing the station, shown on its spy page.
   */
  public static final Property sysInfo = newProperty(Flags.READONLY, BFacets.NULL, null);

  public BFacets getSysInfo() { return (BFacets)get(sysInfo); }
  public void setSysInfo(BFacets v) { set(sysInfo, v, null); }

  /**
   * Save the station database in the background.
   */
  public void save()
  {
    // Returns without waiting for the save to finish.
    Station.saveAsync(null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStation.class);
}
