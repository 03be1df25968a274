/*
 * Runs a background thread that wakes once a minute. When platform autosave is enabled, it saves
 * the station if the ticks since Station.lastSaveAttemptTicks exceed the platform's autosave
 * frequency. postInit registers spy pages that show station, platform, console, boot and save
 * state, and that list backup files. The loop ends after kill clears the alive flag and interrupts
 * the sleep.
 */
package com.tridium.sys.station;

import com.tridium.sys.BIPlatform;
import com.tridium.sys.Nre;

import java.io.File;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

/**
 * StationManager implements a separate background thread
 * for station autosave.
 *
 */
public class StationManager extends Thread
{

  public StationManager()
  {
    super("Nre:Station");
  }

  public void kill()
  {
    isAlive = false;
    // Interrupting wakes the thread from its sleep, so it rechecks the flag at once instead of up
    // to a minute later.
    this.interrupt();
  }

  public void run()
  {
    while (isAlive)
    {
      try
      {

        // Because the sleep comes first, no autosave check runs during the first minute.
        Thread.sleep(1*60*1000L);

        // check autosave config
        BIPlatform platform = Nre.getPlatform();
        if (!platform.isStationAutoSaveEnabled()) continue;

        // if we haven't flushed in flushTime then trigger it
        long flushTime = platform.getStationAutoSaveFrequency();
        // For example, with a frequency of 300000 and a last attempt 310000 ticks ago, delta
        // exceeds the frequency and a save starts; at exactly 300000 it does not.
        long delta = Clock.ticks() - Station.lastSaveAttemptTicks;
        if (delta > flushTime)
          Sys.getStation().save();
      }
      catch(InterruptedException e)
      {
      }
      catch(Throwable e)
      {
        // Any other error is printed and the loop keeps running, so one failed check does not stop
        // later autosaves.
        e.printStackTrace();
      }
    }
  }

  public void postInit()
  {
    IndexPage index = new IndexPage();
    Nre.spySysManagers.add("stationManager", index);
    index.add("backups", new BackupPage());
  }

  public class IndexPage
    extends SpyDir
  {
    public void write(SpyWriter out) throws Exception
    {
      BStation s = Station.station;
      BIPlatform plat = Nre.getPlatform();

      if (s == null)
      {
        out.print("VM is not a station");
        return;
      }

      out.startProps("StationManager");

      out.prop("stationName", s.getStationName());
      out.prop("atSteadyState", Sys.atSteadyState());

      out.trTitle("Platform", 2);
      out.prop("type", plat.getType());
      out.prop("autoSaveEnabled", plat.isStationAutoSaveEnabled());
      // The frequency is shown divided by 1000, so 300000 prints as 300sec, and integer division
      // drops any remainder.
      out.prop("autoSaveFreq", (plat.getStationAutoSaveFrequency()/1000L) + "sec");
      out.prop("saveBackupCount", plat.getStationSaveBackupCount());

      out.trTitle("Console", 2);
      out.prop("isAlive", Station.console.isAlive());
      out.prop("threadName", Station.console.getName());

      out.trTitle("Boot Debug", 2);
      out.prop("commandLine", Nre.commandLine);
      out.prop("bootFile", Station.bootFile);
      out.prop("bootTime", BAbsTime.make(Nre.bootTime));
      out.prop("bootFileLock", Station.bootFileLock);

      out.trTitle("Save Debug", 2);
      out.prop("lastSaveDuration", Station.getLastSaveDurationString());
      out.prop("lastSuccessfulSaveTime", Station.lastSuccessfulSaveTime);
      out.prop("lastSaveSpan", BRelTime.toString(Station.lastSaveSpan));
      out.prop("lastSaveFile", Station.lastSaveFile);
      out.prop("inSave", Station.inSave);

      out.trTitle("Backups", 2);
      out.prop("backups", "<a href='backups'>List Backups</a>");


      out.trTitle("SaveListeners", 2);
      for (int i=0; i<Station.saveListeners.size(); ++i)
      {
        Object sl = Station.saveListeners.get(i);
        out.prop(sl.getClass().getName(), sl);
      }

      out.trTitle("RemoteListeners", 2);
      for (int i=0; i<Station.remoteListeners.size(); ++i)
      {
        Object sl = Station.remoteListeners.get(i);
        out.prop(sl.getClass().getName(), sl);
      }

      out.endProps();
    }
  }

  public class BackupPage
    extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      File[] backups = Station.getBackups();
      if (backups.length == 0) { out.w("No backup files available"); return; }

      out.startTable(true);
      out.trTitle("Station Backups", 4);
      out.w("<tr>").th("Age").th("Name").th("Timestamp").th("Size").w("</tr>\n");
      for (int i=0; i<backups.length; ++i)
      {
        File b = backups[i];
        // Age is the array index, so the order returned by Station.getBackups decides the ranking.
        // Size is in whole kilobytes, so 2047 bytes shows as 1kb.
        out.tr(i+"", b.getName(), BAbsTime.make(b.lastModified()), (b.length()/1024L)+"kb");
      }
      out.endTable();
    }
  }

  boolean isAlive = true;
}
