package javax.baja.weather;

import static org.junit.jupiter.api.Assertions.*;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.timezone.BTimeZone;

import org.junit.jupiter.api.Test;

import com.tridium.sys.Nre;

/**
 * J38: the sun's and the moon's position for a known place and date.
 */
public class SunPositionTest
{
  /**
   * Greenwich (51.4779 N, 0 E) on the 2024 June solstice: the sun rises near 03:43 UTC, sets
   * near 20:21 UTC and stands 61.96 degrees high at noon, its declination 23.44 degrees.
   */
  @Test
  public void sunAtGreenwichOnSolstice()
    throws Exception
  {
    Nre.init();
    BSunPosition sun = BSunPosition.make(51.4779, 0.0, utc(21, 12, 0));
    assertEquals(23.44, sun.getCurrentDeclination(), 0.1);
    assertEquals(61.96, sun.getMaxElevation(), 0.1);
    // Noon UTC is about solar noon at 0 E, so the elevation is near its maximum: 90 - 51.4779 +
    // 23.44 = 61.96. The wider tolerance covers the few minutes by which solar noon differs from
    // noon UTC.
    assertEquals(61.96, sun.getCurrentElevation(), 0.2);
    assertEquals(180.0, sun.getCurrentAzimuth(), 1.5);
    // 20:21 - 03:43 = 16 h 38 min, about 16.6 hours.
    assertEquals(16.6, sun.getDayLength(), 0.3);
    // A tolerance of 10 minutes, given in milliseconds.
    assertEquals(utc(21, 3, 43).getMillis(), sun.getSunrise().getMillis(), 10 * 60000);
    assertEquals(utc(21, 20, 21).getMillis(), sun.getSunset().getMillis(), 10 * 60000);
  }

  /**
   * Greenwich at noon UTC on 21 March 2024, some 33 hours after the equinox: the declination is
   * already 0.54 degrees north (it grows about 0.4 degrees a day).
   */
  @Test
  public void sunAfterMidnightUsesItsOwnDay()
    throws Exception
  {
    Nre.init();
    BSunPosition sun = BSunPosition.make(51.4779, 0.0,
      BAbsTime.make(2024, BMonth.march, 21, 12, 0, 0, 0, BTimeZone.UTC));
    assertEquals(0.54, sun.getCurrentDeclination(), 0.05);
  }

  /**
   * June 2024: new moon on the 6th, full moon on the 22nd.
   */
  @Test
  public void moonPhases()
    throws Exception
  {
    Nre.init();
    assertEquals(BMoonPhase.newMoon, BMoonPosition.make(utc(6, 12, 0)).getPhase());
    // Checked at 01:00 UTC on the 22nd, near the moment of fullness.
    BMoonPosition full = BMoonPosition.make(utc(22, 1, 0));
    assertEquals(BMoonPhase.fullMoon, full.getPhase());
    assertTrue(full.getIllumination() > 95);
  }

  private static BAbsTime utc(int day, int hour, int min)
  {
    return BAbsTime.make(2024, BMonth.june, day, hour, min, 0, 0, BTimeZone.UTC);
  }
}
