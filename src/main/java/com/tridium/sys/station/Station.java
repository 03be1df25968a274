package com.tridium.sys.station;

import com.tridium.sys.Console;
import com.tridium.sys.Nre;
import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.spy.ConsoleSpyDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.job.BIJobService;
import javax.baja.job.BJob;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.Spy;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

/**
 * Station loads a station database from its config.bog, runs it
 * and saves it back with backups.
 */
public final class Station
{

////////////////////////////////////////////////////////////////
// Boot
////////////////////////////////////////////////////////////////

  /**
   * Boot the runtime and run the station of the given name from
   * {@code <user home>/stations/<name>/config.bog}, then start the console.
   */
  public static void boot(String name)
    throws Exception
  {
    Nre.init();
    File home = new File(new File(Nre.niagaraUserHome, "stations"), name);
    File file = new File(home, "config.bog");
    if (!file.exists()) Nre.fatal("Station database not found: " + file);

    // tryLock returns null when another process holds the lock, which stops two VMs running the
    // same station. The lock is kept in bootFileLock and its file is not closed here, so it stays
    // held while the station runs.
    FileLock lock = new RandomAccessFile(new File(home, "config.lock"), "rw").getChannel().tryLock();
    if (lock == null) Nre.fatal("Station is already running: " + home);
    bootFileLock = lock;

    console = new Console();
    console.start();

    log.info("Loading station \"" + name + "\" from " + file);
    BStation s;
    // The decoder is closed even if decoding fails. A root that is not a BStation fails the cast
    // with ClassCastException.
    try (ValueDocDecoder decoder = new ValueDocDecoder(file))
    {
      s = (BStation)decoder.decodeDocument();
    }
    start(home, file, s);
    console.ready();
  }

  /**
   * Mount the station in the station space, register and start its
   * services, start its components and the engine, and report steady
   * state a few seconds later.
   */
  public static void start(File home, File file, BStation s)
    throws Exception
  {
    // The fields and the space are set before any service starts, so code run by startAllServices
    // can already reach the station.
    stationHome = home;
    Nre.protectedStationHome = home;
    Spy.ROOT.add("console", new ConsoleSpyDir());
    bootFile = file;
    space = new BComponentSpace("station", null, BOrd.make("station:"));
    station = s;
    space.setRootComponent(s);
    BLocalHost.INSTANCE.addNavChild(space);

    Nre.getServiceManager().startAllServices();
    s.start();
    Nre.getEngineManager().start();
    // This is set before the walk, so stationStarted handlers already see the flag true.
    stationStarted = true;
    walk(s, true);
    Nre.getPlatform().stationStarted();
    Nre.getStationManager().start();
    Nre.getResourceManager().start();
    log.info("Station \"" + s.getStationName() + "\" started");

    // Steady state comes STEADY_STATE_SECONDS (5) seconds after start. If this thread is
    // interrupted while it sleeps, atSteadyState is never set and the steady-state walk never
    // runs.
    Thread steady = new Thread(() ->
    {
      try { Thread.sleep(STEADY_STATE_SECONDS * 1000L); } catch (InterruptedException e) { return; }
      atSteadyState = true;
      // This walks whatever the station field holds when the delay ends, not the s passed in.
      walk(station, false);
      log.info("Station \"" + station.getStationName() + "\" at steady state");
    }, "Nre:SteadyState");
    // As a daemon thread it does not keep the VM alive during the delay.
    steady.setDaemon(true);
    steady.start();
  }

  /**
   * Tell the component and all its descendants that the station has
   * started, or that it is at steady state.
   */
  private static void walk(BComponent c, boolean started)
  {
    // The walk is depth first, so each parent is told before its children.
    if (started) EngineUtil.stationStarted(c);
    else EngineUtil.atSteadyState(c);
    BComponent[] kids = c.getChildComponents();
    for (int i=0; i<kids.length; ++i) walk(kids[i], started);
  }

////////////////////////////////////////////////////////////////
// Shutdown
////////////////////////////////////////////////////////////////

  /**
   * Stop the station in order: services, components and the managers'
   * threads; then exit the VM if asked to.
   */
  public static void shutdown(boolean exit)
    throws Exception
  {
    // If no station was started, only the optional exit happens. Services stop before the
    // components, and the managers are killed last.
    if (station != null)
    {
      log.info("Stopping station \"" + station.getStationName() + "\"");
      Nre.getServiceManager().stopAllServices();
      station.stop();
      Nre.getStationManager().kill();
      Nre.getResourceManager().kill();
      stationStarted = false;
      log.info("Station stopped");
    }
    if (exit) System.exit(0);
  }

  /**
   * Set or clear (with null) the station fault reported by the
   * resource checks.
   */
  public static void setStationFault(String fault)
  {
    // Setting the same value again, including null twice, does nothing, so only changes are
    // logged.
    if (fault == null ? stationFault == null : fault.equals(stationFault)) return;
    stationFault = fault;
    if (fault != null) log.warning("Station fault: " + fault);
    else log.info("Station fault cleared");
  }

////////////////////////////////////////////////////////////////
// Save
////////////////////////////////////////////////////////////////

  /**
   * Save the station in the background: as a station save job of the
   * job service if the station has one, else on a thread of its own.
   */
  public static void saveAsync(Context cx)
  {
    Optional<BIService> jobs = Sys.findService(BIJobService.TYPE);
    if (jobs.isPresent())
    {
      ((BIJobService)jobs.get()).submit(new BStationSaveJob(), cx);
      return;
    }
    // Without a job service, a failure is only logged and nothing reports it to the caller.
    Thread t = new Thread(() ->
    {
      try { saveSync(null); }
      catch (Exception e) { log.log(Level.SEVERE, "Station save failed", e); }
    }, "Nre:StationSave");
    t.start();
  }

  /**
   * Save the station to config.bog: write a temp file, keep the
   * previous database as a backup, and replace it.
   */
  public static synchronized void saveSync(BJob job)
    throws Exception
  {
    // The method is synchronized, so two saves never write config.bog.tmp or rotate backups at the
    // same time.
    if (station == null) throw new IllegalStateException("VM is not a station");
    inSave = true;
    // The attempt time is recorded before anything can fail. The last-successful-save fields are
    // set only once the move is done.
    lastSaveAttemptTicks = Clock.ticks();
    long t1 = Clock.ticks();
    try
    {
      File temp = new File(stationHome, "config.bog.tmp");
      try (OutputStream out = new FileOutputStream(temp))
      {
        ValueDocEncoder encoder = new ValueDocEncoder(out);
        encoder.encodeDocument(station);
        encoder.close();
      }

      int backupCount = Nre.getPlatform().getStationSaveBackupCount();
      // The previous config.bog is copied before it is replaced. With a backup count of zero or
      // less, no backup is made and old ones are not pruned.
      if (bootFile.exists() && backupCount > 0)
      {
        // The fixed-width stamp makes the file names sort by time, which getBackups relies on for
        // newest first.
        String stamp = new SimpleDateFormat("yyMMdd_HHmmss_SSS").format(new Date());
        Files.copy(bootFile.toPath(), new File(stationHome, BACKUP_PREFIX + stamp + ".bog").toPath(),
          StandardCopyOption.REPLACE_EXISTING);
        File[] backups = getBackups();
        // This keeps the newest backupCount files. With a count of 3 and 5 backups, indexes 3 and
        // 4 are deleted.
        for (int i=backupCount; i<backups.length; ++i) backups[i].delete();
      }

      // config.bog is replaced only after the temp file is fully written, so a failed encode
      // leaves it untouched.
      Files.move(temp.toPath(), bootFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      lastSaveFile = bootFile;
      lastSuccessfulSaveTime = BAbsTime.now();
      lastSaveDuration = Clock.ticks() - t1;
      lastSaveSpan = lastSaveDuration;
      log.info("Saved station (" + lastSaveDuration + "ms)");
      if (job != null) job.log().message("Saved " + bootFile);
    }
    finally
    {
      // The flag is cleared even when the save throws.
      inSave = false;
    }
  }

  /**
   * The backups of config.bog, newest first.
   */
  public static File[] getBackups()
  {
    File[] files = stationHome == null ? null :
      stationHome.listFiles((dir, n) -> n.startsWith(BACKUP_PREFIX) && n.endsWith(".bog"));
    // listFiles returns null when the home is not a directory or cannot be read. Callers then get
    // an empty array instead.
    if (files == null) return new File[0];
    Arrays.sort(files, Comparator.comparing(File::getName).reversed());
    return files;
  }

  public static String getLastSaveDurationString()
  {
    // The value is -1 until the first successful save, shown as "none".
    return lastSaveDuration < 0 ? "none" : BRelTime.toString(lastSaveDuration);
  }

////////////////////////////////////////////////////////////////
// Message
////////////////////////////////////////////////////////////////

  /**
   * A request or response exchanged with the station, matched by id.
   */
  public static class Message
  {
    public Message(int id, byte[] body)
    {
      this.id = id;
      this.body = body;
    }

    public final int id;
    public final byte[] body;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("sys.station");
  private static final String BACKUP_PREFIX = "backup_";
  private static final int STEADY_STATE_SECONDS = 5;

  public static volatile BStation station;
  public static volatile BComponentSpace space;
  public static volatile boolean stationStarted;
  public static volatile boolean atSteadyState;
  public static File stationHome;
  public static File bootFile;
  public static Object bootFileLock;
  public static Console console;
  public static String stationFault;

  public static volatile boolean inSave;
  public static long lastSaveAttemptTicks;
  public static BAbsTime lastSuccessfulSaveTime;
  public static long lastSaveSpan;
  public static File lastSaveFile;
  private static long lastSaveDuration = -1;

  public static final List<Object> saveListeners = new ArrayList<>();
  public static final List<Object> remoteListeners = new ArrayList<>();
}
