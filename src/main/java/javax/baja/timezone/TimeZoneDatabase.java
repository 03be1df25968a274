package javax.baja.timezone;

import java.time.ZoneId;

/**
 * TimeZoneDatabase answers which zone ids the local time zone database holds.
 */
public final class TimeZoneDatabase
{
  /**
   * Only static lookups; there are no instances.
   */
  private TimeZoneDatabase() {}

  /**
   * True if the zone id, e.g. "America/New_York", is known locally.
   */
  public static boolean isZoneIdSupported(String id)
  {
    // An exact, case-sensitive match against the zone ids the running Java runtime knows.
    return ZoneId.getAvailableZoneIds().contains(id);
  }
}
