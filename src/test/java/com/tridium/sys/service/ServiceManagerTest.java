/*
 * Checks that services are registered, found, started and stopped with the station, and that a job
 * service's finished jobs are trimmed. BTestService writes its start and stop callbacks into the
 * static events list, and the listener added in the first test writes service events into the same
 * list, so the final assertion checks how the two interleave. BTestJobService keeps submitted jobs
 * as children, which lets the housekeeping test build jobs with staggered end times and check
 * which remain after ServiceManager.houseKeeping.
 */
package com.tridium.sys.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.baja.job.BIJobService;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BStation;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.sys.Nre;
import com.tridium.sys.station.BStationSaveJob;
import com.tridium.sys.station.Station;

/**
 * J7: services mounted in the station are registered, looked up, started
 * and stopped with the station and reported to service listeners; job
 * housekeeping drops the oldest finished jobs.
 */
public class ServiceManagerTest
{
  public static class BTestService extends BComponent implements BIService
  {
    /**
     * The service declares its own type, which is how Sys.getService(TYPE) and getServices by type
     * string find it.
     */
    public Type[] getServiceTypes() { return new Type[] { TYPE }; }
    /**
     * Entries carry the slot name, so "started one" and "started two" can be told apart.
     */
    public void serviceStarted() { events.add("started " + getName()); }
    public void serviceStopped() { events.add("stopped " + getName()); }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestService.class);
  }

  public static class BTestJobService extends BComponent implements BIJobService
  {
    /**
     * Jobs are children of the service, so getJobs returns them in the order they were submitted.
     */
    public BJob[] getJobs() { return getChildren(BJob.class); }
    public BOrd submit(BJob job, Context cx) { add(null, job, cx); return job.getHandleOrd(); }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestJobService.class);
  }

  /**
   * Synchronized because callbacks and listener events may arrive from station threads; it is
   * static and nothing here clears it, so the expected list assumes no earlier entries.
   */
  static final List<String> events = Collections.synchronizedList(new ArrayList<>());

  @Test
  public void servicesRegisterStartStopAndNotify(@TempDir Path home)
    throws Exception
  {
    Nre.init();
    BStation station = new BStation();
    BServiceContainer services = new BServiceContainer();
    BTestService one = new BTestService();
    services.add("one", one);
    station.add("Services", services);
    ServiceManager sm = Nre.getServiceManager();
    // Only BTestService events are recorded, which keeps the container's own registration out of
    // the list; per the expected list, id 0 comes with an addition and 1 with a removal.
    sm.addServiceListener(e ->
    {
      if (e.getService() instanceof BTestService) events.add(e.getId() + " " + ((BComponent)e.getService()).getName());
    });
    // Starting the station starts "one", giving "started one" and then "0 one".
    Station.start(home.toFile(), new File(home.toFile(), "config.bog"), station);
    assertSame(one, Sys.getService(BTestService.TYPE));
    assertSame(services, Sys.getService(BServiceContainer.TYPE));
    assertTrue(one.whenServiceStarted().isDone());

    BTestService two = new BTestService();
    // Adding to a running container registers and starts the new service at once; removing it
    // stops and unregisters it.
    services.add("two", two);
    assertEquals(Arrays.asList(one, two), Arrays.asList(sm.getServices(BTestService.TYPE.toString())));
    services.remove("two");
    assertEquals(Arrays.asList(one), Arrays.asList(sm.getServices(BTestService.TYPE.toString())));

    Station.shutdown(false);
    assertTrue(one.whenServiceStopped().isDone());
    // Trace: start gives started/0 for one, the add gives started/0 for two, the remove gives
    // stopped/1 for two, and shutdown gives only "stopped one", with no listener event after it.
    assertEquals(Arrays.asList("started one", "0 one", "started two", "0 two", "stopped two", "1 two", "stopped one"), events);
  }

  @Test
  public void houseKeepingDropsOldestFinishedJobs()
  {
    BTestJobService service = new BTestJobService();
    // ended 3h, 2h, 1h and 1s ago, and one still running
    long[] ages = { 10800000L, 7200000L, 3600000L, 1000L, -1 };
    BJob[] jobs = new BJob[ages.length];
    for (int i = 0; i < jobs.length; ++i)
    {
      jobs[i] = new BStationSaveJob();
      service.submit(jobs[i], null);
      jobs[i].setJobState(ages[i] < 0 ? BJobState.running : BJobState.success);
      // End times are set relative to Clock.millis so the ages hold whatever the current time is.
      if (ages[i] >= 0) jobs[i].setEndTime(BAbsTime.make(Clock.millis() - ages[i]));
    }
    ServiceManager.houseKeeping(service);
    // Of the five, the jobs that ended 3 h and 2 h ago are dropped; the one that ended 1 h ago,
    // the one that ended 1 s ago and the running one stay, in their original order.
    assertEquals(Arrays.asList(jobs[2], jobs[3], jobs[4]), Arrays.asList(service.getJobs()));
  }
}
