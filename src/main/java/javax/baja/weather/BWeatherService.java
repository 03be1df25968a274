package javax.baja.weather;

import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BWeatherService holds the station's weather reports and updates them
 * periodically; report updates run one at a time on its work queue.
 */
public class BWeatherService
  extends BComponent
  implements BIService
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  /** If false, weather reports are not updated. */
  public static final Property enabled = newProperty(0, true, null);
  /**
   * If false, weather reports are not updated.
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /** How often every report of this service is updated. */
  public static final Property updatePeriod = newProperty(0, BRelTime.makeHours(1), null);
  /**
   * Defaults to one hour. The period also sets the interval of the periodic update scheduled
   * below.
   */
  public BRelTime getUpdatePeriod() { return (BRelTime)get(updatePeriod); }
  public void setUpdatePeriod(BRelTime v) { set(updatePeriod, v, null); }

  /** The key that the air quality web service requires with each request. */
  public static final Property airQualityApiKey = newProperty(0, "", null);
  public String getAirQualityApiKey() { return getString(airQualityApiKey); }
  public void setAirQualityApiKey(String v) { setString(airQualityApiKey, v, null); }

  /** Update every weather report of this service. */
  public static final Action updateReports = newAction(0, null);
  public void updateReports() { invoke(updateReports, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeatherService.class);

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /**
   * Start the work queue and the periodic update.
   */
  public void serviceStarted()
    throws Exception
  {
    // Each start makes a new worker. The queue is kept, so items still waiting are run by the new
    // worker.
    worker = new Worker(queue);
    worker.start("Weather:Queue");
    // Scheduled after the worker is started.
    schedule();
  }

  /**
   * Stop the periodic update and the work queue.
   */
  public void serviceStopped()
    throws Exception
  {
    // The ticket field is not cleared here. schedule cancels it again on the next start.
    if (ticket != null) ticket.cancel();
    if (worker != null) worker.stop();
    // Dropping the worker lets the next serviceStarted make a fresh one.
    worker = null;
  }

  /**
   * Update every report once the station is at steady state, when the
   * networks that some providers read from are running.
   */
  public void atSteadyState()
    throws Exception
  {
    // Reports are first updated here rather than in serviceStarted.
    updateReports();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Rescheduled only while running, since serviceStarted schedules with the current period when
    // it starts.
    if (p == updatePeriod && isRunning()) schedule();
  }

  private void schedule()
  {
    // The old ticket is cancelled first, so only one periodic update is ever scheduled.
    if (ticket != null) ticket.cancel();
    // Invokes the updateReports action every period, by default once an hour.
    ticket = Clock.schedulePeriodically(this, getUpdatePeriod(), updateReports, null);
  }

  /**
   * Post an update of each child weather report to the work queue.
   */
  public void doUpdateReports()
  {
    // Covers only direct children that are BWeatherReports.
    for (BWeatherReport report : getChildren(BWeatherReport.class))
      report.updateWeatherReport();
  }

  /**
   * The queue that report updates run on.
   */
  public Queue getQueue() { return queue; }

  /** The log of the weather module. */
  public static final Logger log = Logger.getLogger("weather");

  /**
   * At most 1000 items can wait. Queue.enqueue throws IllegalStateException beyond that.
   */
  private final Queue queue = new Queue(1000);
  private Worker worker;
  private Clock.Ticket ticket;
}
