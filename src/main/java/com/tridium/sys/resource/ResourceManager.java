/*
 * Runs as a low-priority daemon thread that samples CPU and heap use once a second into two
 * 60-slot circular buffers. About once a minute it rebuilds a ResourceReport snapshot, and that
 * snapshot also decides whether the station fault is set or cleared. report() clones the snapshot
 * under the shared lock and adds the buffered readings and uptime. checkLicense reads heap and
 * resource-unit limits from licence features, stores the limit the periodic update compares
 * against, and can end the VM. The lock guards the buffers, the write index and the snapshot
 * reference.
 */
package com.tridium.sys.resource;

import com.tridium.sys.BIPlatform;
import com.tridium.sys.Nre;
import com.tridium.sys.metrics.Metrics;
import com.tridium.sys.station.Station;
import com.tridium.util.ArrayUtil;

import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

/**
 * ResourceManager is used to sample shared resources such
 * as memory and to manage resource licensing.
 *
 */
public class ResourceManager
  extends Thread
{

///////////////////////////////////////////////////////////////
// Report
///////////////////////////////////////////////////////////////

  public ResourceReport report()
  {
    ResourceReport r;
    synchronized(lock)
    {
      // The clone is shallow, because ResourceReport.clone relies on Object.clone. The new report
      // shares the snapshot's props map, so the puts below also show up in the snapshot.
      r = (ResourceReport)snapshot.clone();
      r.cpu = ArrayUtil.orderCircular(cpu, reading);
      r.mem = ArrayUtil.orderCircular(mem, reading);
      // Slot NUM_READINGS-1 of the reordered arrays is read here as the latest sample.
      r.put("heap.used", ResourceReport.memstr(r.mem[NUM_READINGS-1]));
      r.put("cpu.usage", r.cpu[NUM_READINGS-1] + "%");
      Nre.getEngineManager().reportResources(r);
      
      long up = Clock.ticks() - startTicks;
      // Uptime is truncated to whole seconds before formatting, for example 12345 ms becomes 12000
      // ms.
      up -= up % 1000L;
      r.put("time.uptime", BRelTime.toString(up));
      r.put("time.start", startTime.toString());
      r.put("time.current", Clock.time().toString() );
    }
    return r;
  }

  /** Return the real time this ResourceManager was started. */
  public BAbsTime getStartTime() { return startTime; }

  public Station.Message report(Station.Message req)
    throws Exception
  {
    // The reply keeps the request's id, and its body is the encoded report.
    return new Station.Message(req.id, report().encode());
  }

  public void update()
  {
    long t1 = Clock.ticks();
    // The report is generated outside the lock, so report() is not blocked during the tree walk.
    // Only the swap of the snapshot reference is synchronized.
    ResourceReport r = new ResourceReport();
    r.generate(this);
    synchronized(lock)
    {
      this.snapshot = r;
    }
    long t2 = Clock.ticks();
    // The time the last generation took, shown on the spy page.
    this.updateTime = t2-t1;

    // check for resource stationFault
    String pf = snapshot.platStationFault();
    // Fault priority: a fault reported by the platform wins. Otherwise the resource-limit fault is
    // set only when a limit is configured (ruLimit >= 0) and reached. Otherwise the fault is
    // cleared.
    if  (pf != null)
      Station.setStationFault(pf);
    else if (ruLimit >= 0 && snapshot.ruTotal() >= ruLimit)
      Station.setStationFault("stationFault.resourceLimit");
    else
      Station.setStationFault(null);
  }

  public void checkLicense( Feature feature )
  {
    // Check to see if the JVM has exceeded the licensed global capacity heap limit constraint. If it does, shut down immediately.
    try
    {
      // The heap check runs only for an unexpired globalCapacity feature. A missing heap.limit
      // defaults to "-1", and an unparsable one leaves 0, so both skip the check.
      Feature capacityFeature = Sys.getLicenseManager().getFeature("Tridium", "globalCapacity");
      if (capacityFeature != null && !capacityFeature.isExpired())
      {
        long currentMaxHeapBytes = Runtime.getRuntime().maxMemory();
        long currentMaxHeapMegabytes = currentMaxHeapBytes/1024L/1024L;
        String licensedMaxHeapMegabytesString = capacityFeature.get("heap.limit", "-1");
        int licensedMaxHeapMegabytes = 0;
        try { licensedMaxHeapMegabytes = Integer.parseInt(licensedMaxHeapMegabytesString); } catch (Exception e) { /* do nothing */ }
        if (licensedMaxHeapMegabytes > 0)
        {
          // The 1024L factors make the product long, so a large megabyte limit cannot overflow
          // int. Example: a limit of 512 gives 536870912 bytes, and a 1024 MB max heap exceeds it
          // and exits with -3.
          long licensedMaxHeapBytes = licensedMaxHeapMegabytes * 1024L * 1024L;

          if (currentMaxHeapBytes > licensedMaxHeapBytes)
          {
            System.out.println("#####################################################################");
            System.out.println("# STATION IS UNLICENSED!!!");
            System.out.println("# Licensed heap limit exceeded.");
            System.out.println("# Used = " + currentMaxHeapMegabytes + "M  >  Limit = " + licensedMaxHeapMegabytes + 'M');
            System.out.println("#####################################################################");
            System.exit(-3);
          }
        }
      }
    }
    catch (FeatureNotLicensedException | LicenseDatabaseException e) { /* do nothing, no capacityFeature */ }

    // Under capacity licensing the resource-unit limit is never applied, and ruLimit stays -1.
    if (Metrics.isUsingCapacityLicensing())
    {
      return;
    }

    String limit  = feature.get("resource.limit", null);
    if (limit == null || limit.equalsIgnoreCase("none")) return;

    // The licence gives thousands of units, stored as units. For example, "50" becomes 50000. A
    // value that is neither "none" nor numeric throws NumberFormatException out of this method.
    this.ruLimit = Integer.parseInt(limit)*1000;
    // Regenerates the snapshot right away, so the usage compared below is counted against the new
    // limit.
    update();

    int used = snapshot.ruTotal();
    String usedStr = ResourceReport.rustr(used);
    String limitStr = ResourceReport.rustr(ruLimit);

    log.info("Resource license used=" + usedStr  + " limit=" + limitStr);
    // Being over the limit only prints the banner. For example, with a limit of 50000, usage of
    // 52000 warns, and 55000 or more exits.
    if (used > ruLimit)
    {
      System.out.println("#####################################################################");
      System.out.println("# STATION IS UNLICENSED!!!");
      System.out.println("# Licensed resource units exceeded.");
      System.out.println("# Used = " + usedStr + "  >  Limit = " + limitStr);
      System.out.println("#####################################################################");

      // only shut down once usage is at least 10% over the limit
      if (used >= ruLimit * 1.1) System.exit(-3);
    }

  }

  /**
   * Clearing the flag ends the loop. The interrupt wakes the thread from its one-second sleep, so
   * it stops promptly.
   */
  public void kill()
  {
    this.isAlive = false;
    interrupt();
  }

  public void run()
  {
    BIPlatform platform = Nre.getPlatform();
    // Starts at 0, so the first resource-unit update runs on the first pass where the tick count
    // exceeds 60000.
    long ruTicks = 0;

    while(isAlive)
    {
      try
      {
        Thread.sleep(1000);
        // Heap used in the next line is total minus free, in KB, narrowed to int.
        platform.poll();

        // poll stats
        int heapUsed = (int)(Runtime.getRuntime().totalMemory()/1024L - Runtime.getRuntime().freeMemory()/1024L);

        // capture stats
        synchronized(lock)
        {
          // CPU is clamped to 0..100, which keeps it within one byte when encoded.
          cpu[reading] = cap(platform.getCpuUsage(), 0, 100);
          mem[reading] = cap(heapUsed, 0, Integer.MAX_VALUE);
          // The write index wraps from 59 back to 0, so the oldest sample is overwritten and the
          // arrays always hold the last 60 readings.
          reading = (reading+1)%NUM_READINGS;
        }

        // update resource units every 60sec
        if (Clock.ticks() - ruTicks > 60000)
        {
          update();
          ruTicks = Clock.ticks();
        }

      }
      catch(InterruptedException e) {}
      catch(Throwable e)
      {
        // Any other failure is printed and the loop keeps sampling. An InterruptedException is
        // ignored, and isAlive is then rechecked.
        e.printStackTrace();
      }
    }
  }

  public void postInit()
  {
    // Registers the diagnostics page under the system managers' spy list.
    Nre.spySysManagers.add("resourceManager", new Page());
  }

  public class Page extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      if (Sys.getStation() == null) { out.print("VM is not a station"); return; }

      if (Metrics.isUsingCapacityLicensing())
      {
        out.print("<pre>");
        out.println("Detected Capacity Licensing, ignoring resource limit.");
        out.print("</pre>");
      }

      out.startProps("Resource Manager Stats");
      out.prop("updateTime", BRelTime.toString(updateTime));
      // This is the manager's own limit, and the snapshot values below are the copy made at its
      // last generation.
      out.prop("ruLimit", ruLimit);

      out.prop("snapshot.ruLimit", ""+snapshot.ruLimit());
      out.prop("snapshot.ruTotal", ""+snapshot.ruTotal());
      out.prop("snapshot.ruDefault", ""+snapshot.ruDefault());

      out.endProps();

      ResourceReport r = report();
      out.startTable(true);
      // One row per buffered reading, with CPU as a percent and heap in KB.
      for(int i=0; i<r.cpu.length; ++i)
        out.tr(""+r.cpu[i]+'%', ""+r.mem[i]+"kb");
      out.endTable();
    }
  }

  /**
   * Clamps v into lo..hi, for example cap(120, 0, 100) returns 100 and cap(-5, 0, 100) returns 0.
   */
  public static int cap(int v, int lo, int hi)
  {
    if (v < lo) return lo;
    else if (v > hi) return hi;
    else return v;
  }

/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////

  public ResourceManager()
  {
    super("Nre:ResourceManager");
    // As a daemon this thread does not keep the VM alive. Its priority is one below that of the
    // thread that builds it.
    setDaemon(true);
    setPriority(getPriority() - 1);
    // An empty snapshot lets update(), report() and the spy page read it before the first
    // generation.
    snapshot = new ResourceReport();
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  final static Logger log  = Logger.getLogger("sys.resource");
  final static int NUM_READINGS  = 60;  // capture last 60 seconds

  boolean isAlive   = true;
  long startTicks   = Clock.ticks();
  BAbsTime startTime = Clock.time();
  /**
   * Guards cpu, mem, reading and the snapshot reference between this thread and callers of
   * report().
   */
  Object lock       = new Object();
  int[] cpu         = new int[NUM_READINGS];
  int[] mem         = new int[NUM_READINGS];
  /**
   * Index of the next slot to write in cpu and mem.
   */
  int reading       = 0;

  ResourceReport snapshot;
  long updateTime;
  /**
   * -1 means no limit has been set by checkLicense.
   */
  int ruLimit       = -1;  // in units of 1/1000

}
