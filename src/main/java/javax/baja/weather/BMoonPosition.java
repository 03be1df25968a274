/*
 * Approximates the moon's phase, age and illumination for a moment in time and stores them as
 * properties. While the component is running and enabled, a Clock ticket invokes the recalculate
 * action every updatePeriod, and a run follows each scheduling at once. Each run turns the time
 * into a UTC day count and measures the days since a reference new moon, modulo the cycle length.
 * From that age it derives the phase bucket, a relative-time age and an illumination percentage.
 * make(date) computes the same values for any date without scheduling.
 */
package javax.baja.weather;

import java.util.logging.Level;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * BMoonPosition is used to calculate and store the current moon
 * phase, moon age, and moon illumination.  This algorithm is only
 * an approximation.
 *
 */
public class BMoonPosition
  extends BComponent
{
  private static final String BRELTIME_SHOW_DAY = "showDay";

//region  /*+ BMoonPosition +*/
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property updatePeriod = newProperty(0, BRelTime.makeMinutes(1),
    BFacets.make("min", BRelTime.makeSeconds(0)));
  public BRelTime getUpdatePeriod() { return (BRelTime)get(updatePeriod); }
  public void setUpdatePeriod(BRelTime v) { set(updatePeriod, v, null); }

  public static final Property phase = newProperty(11, BMoonPhase.newMoon, null);
  public BMoonPhase getPhase() { return (BMoonPhase)get(phase); }
  public void setPhase(BMoonPhase v) { set(phase, v, null); }

  public static final Property age = newProperty(11, BRelTime.DEFAULT,
    BFacets.make("showSeconds", BBoolean.FALSE, BRELTIME_SHOW_DAY, BBoolean.TRUE));
  public BRelTime getAge() { return (BRelTime)get(age); }
  public void setAge(BRelTime v) { set(age, v, null); }

  public static final Property illumination = newProperty(11, 0,
    BFacets.make("units", BUnit.getUnit("percent")));
  public int getIllumination() { return getInt(illumination); }
  public void setIllumination(int v) { setInt(illumination, v, null); }

  //region Action "recalculate"
  public static final Action recalculate = newAction(0, null);
  public void recalculate() { invoke(recalculate, null, null); }
  //endregion Action "recalculate"

//endregion  /*+ BMoonPosition +*/

//region  /*+ BMoonPosition Type +*/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMoonPosition.class);
//endregion  /*+ BMoonPosition Type +*/

  @Override
  public void started()
  {
    // Before the station has started, scheduling is left to stationStarted, which does the same
    // work; this branch covers a component started once the station is already up.
    if (Sys.isStationStarted() && getEnabled())
    {
      this.updateTicket = Clock.schedulePeriodically(this, getUpdatePeriod(),
        recalculate, null);
      // Runs once straight away so the outputs do not wait a full period.
      invoke(recalculate, null);
    }
  }

  @Override
  public void stopped()
  {
    if (updateTicket != null)
    {
      updateTicket.cancel();
      updateTicket = null;
    }
  }

  @Override
  public void stationStarted()
  {
    if (getEnabled())
    {
      this.updateTicket = Clock.schedulePeriodically(this, getUpdatePeriod(),
        recalculate, null);
      invoke(recalculate, null);
    }
  }

  public static BMoonPosition make(BAbsTime date)
  {
    BMoonPosition moon = new BMoonPosition();
    // The new component is not running and has no ticket, so this single computation is its only
    // update; enabled defaults to true, so the computation is not skipped.
    moon.doRecalculate(date);
    return moon;
  }

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon =
    BIcon.make("module://weather/icons/moon.png");

  //////////////////////////////////////////////////////////////////
  // Property Changed
  //////////////////////////////////////////////////////////////////

  @Override
  public void changed(Property property, Context context)
  {
    // Edits made while stopped are ignored; started() or stationStarted() schedules from the
    // current settings.
    if (!isRunning()) return;

    if (property.equals(enabled) || property.equals(updatePeriod))
    {
      // The old ticket is cancelled first so two schedules never run side by side.
      if (updateTicket != null)
      {
        updateTicket.cancel();
        updateTicket = null;
      }

      if (getEnabled() && isRunning())
      {
        updateTicket = Clock.schedulePeriodically(this, getUpdatePeriod(),
          recalculate, null);
      }
    }
  }

  //////////////////////////////////////////////////////////////////
  // Actions
  //////////////////////////////////////////////////////////////////

  public void doRecalculate()
  {
    // Action handler for recalculate, using the current time.
    doRecalculate(BAbsTime.now());
  }

  private void doRecalculate(BAbsTime date)
  {
    BWeatherService.log.log(Level.FINE, "Calculating moon position");
    // A disabled component keeps its last computed values.
    if (!getEnabled()) return;
    double jd = getJulianDay(date);
    // The fractional part of the elapsed cycles times the cycle length gives the age in days, from
    // 0 up to just under one cycle.
    double cycles = (jd - firstNewMoon) / moonCycle;
    double age = (cycles - Math.floor(cycles)) * moonCycle;
    if (age < 0) age += moonCycle;

    // each phase spans an eighth of the cycle, centred on its nominal age
    double phaseSpan = moonCycle / 8.0;
    // Each phase spans about 3.69 days. After the half-span shift and rounding up, an age of 1.8
    // gives ceil(-0.01) = 0 (new moon) and 2 gives ceil(0.04) = 1 (waxing crescent). An age of 28
    // gives ceil(7.09) = 8, which the modulo wraps back to 0.
    double halfPhaseSpan = phaseSpan / 2.0;
    double shiftedAge = age - halfPhaseSpan;
    double phaseSteps = Math.ceil(shiftedAge / phaseSpan);
    int ordinal = (int)(phaseSteps % 8);
    setPhase(BMoonPhase.make(ordinal));

    // Converts days to minutes and truncates: an age of 2.5 days becomes 3600 minutes.
    double minutes = age * 24 * 60;
    setAge(BRelTime.makeMinutes((int)minutes));

    // At age 0 this is sin(-1.94) ≈ -0.93, giving 3 percent; at half a cycle, about 14.77 days, it
    // is sin(1.31) ≈ 0.97, giving 98 percent.
    double wave = Math.sin(-1.94 + age * 0.22);
    double fraction = 0.5 + (0.5 * wave);
    setIllumination((int)(fraction * 100));
  }

  private static double getJulianDay(BAbsTime time)
  {
    // Converts to UTC first so the day count does not depend on the station's time zone; seconds
    // are dropped.
    time = time.toUtcTime();
    int year = time.getYear();
    int month = time.getMonth().getOrdinal() + 1;
    int day = time.getDay();
    double fh = time.getHour();
    double fm = time.getMinute();
    double fracDay = fh + (fm / 60.0);
    fracDay = fracDay / 24;
    // Integer divisions truncate here; within a month each later day adds exactly 1.0, and the
    // time adds a fraction, for example 12:30 adds 12.5 / 24 ≈ 0.52.
    return (367L * year)
      - ((7 * (year + ((month + 9) / 12))) / 4)
      + ((275 * month) / 9)
      + day
      - FIRST_JULIAN_DATE
      + fracDay;
  }

  private static final double moonCycle = 29.530588853;
  /**
   * Day count of the reference new moon, where the cycle count is zero, computed once at class
   * load with the same formula.
   */
  private static final double firstNewMoon =
    getJulianDay(BAbsTime.make(2010, BMonth.january, 15, 7, 11, 0, 0,
      BTimeZone.UTC));
  private static final int FIRST_JULIAN_DATE = 730530;

  /**
   * Non-null while this component has a periodic recalculation scheduled.
   */
  private Clock.Ticket updateTicket;
}
