/*
 * Writes one property table describing the host, the running station if there is one, the time
 * since this class loaded, heap use, and Java, operating system and Niagara settings. Every value
 * except the two boot fields is read again on each write.
 */
package com.tridium.sys.spy;

import com.tridium.sys.Nre;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.TimeZone;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

/**
 * Spy output providing basic system info
 * 
 */ 
public class SysInfoSpy extends Spy
{
  public void write(SpyWriter out) throws IOException
  {
    // Memory figures are truncated to whole kilobytes; used is total minus free, for example
    // 262144 − 100000 = 162144kb.
    long totalMem = Runtime.getRuntime().totalMemory() / 1024;
    long freeMem = Runtime.getRuntime().freeMemory() / 1024;
    String hostname = Sys.getHostName();

    out.startProps("System Overview");
    out.prop("hostname", hostname);
    out.prop("hostModel", Nre.getHostModel());
    out.prop("baja.vendor", Sys.getBajaModule().getVendor(RuntimeProfile.rt));
    out.prop("baja.vendorVersion", Sys.getBajaVersion());
    out.prop("commandLine", Nre.commandLine);
    out.prop("niagara.home", Sys.getNiagaraHome());
    out.prop("niagara.user.home", Sys.getNiagaraUserHome());

    // The station section and its sysInfo entries are written only when a station is running.
    if (Sys.getStation() != null)
    {
      BStation station = Sys.getStation();
      out.trTitle("Station", 2);
      out.prop("station.name", station.getStationName());
      out.prop("station.home", Sys.getStationHome());
      out.prop("atSteadyState", Sys.atSteadyState());
      out.prop("componentCount", "" + station.getComponentSpace().getComponentCount());
      
      // Add station.sysInfo
      BFacets sysInfo = station.getSysInfo();
      String[] keys = sysInfo.list();
      // The sysInfo heading is written only when at least one facet key exists.
      if (keys.length > 0)
      {
        out.trTitle("Station - sysInfo", 2);
        for (int i = 0; i < keys.length; i++)
        {
          out.prop(keys[i], sysInfo.get(keys[i]));
        }
      }
    }

    out.trTitle("Time", 2);
    out.prop("currentTime", Clock.time());
    out.prop("currentTicks", "" + Clock.ticks());
    out.prop("bootTime", bootTime);
    out.prop("bootTicks", "" + bootTicks);
    // Uptime is counted from this class's initialization, formatted as a relative time.
    out.prop("upTime", BRelTime.toString(Clock.ticks() - bootTicks));

    out.trTitle("Performance", 2);
    out.prop("totalMemory", totalMem + "kb");
    out.prop("freeMemory", freeMem + "kb");
    out.prop("usedMemory", (totalMem - freeMem) + "kb");

    out.trTitle("Platform", 2);

    // Each read runs in a privileged block, so it is checked against this code's permissions
    // rather than the caller's.
    out.prop("java.version", AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("java.version")));
    out.prop("java.vendor", AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("java.vendor")));
    out.prop("java.vm.name", AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("java.vm.name")));
    out.prop("java.vm.version", AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("java.vm.version")));
    out.prop("classpath", AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("java.class.path")));
    out.prop("java.home", AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("java.home")));

    out.prop("os.name", AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("os.name")));
    out.prop("os.version", AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("os.version")));
    out.prop("os.arch", AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("os.arch")));

    // niagara.home appears twice: the Sys value earlier and the raw system property here.
    out.prop("niagara.home", AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("niagara.home")));
    out.prop("nre.hostid", Nre.getHostId());
    out.prop("nre.vmUuid", Nre.vmUuid);

    // locale
    out.prop("language", Sys.getLanguage());
    out.prop("locale", Locale.getDefault());
    out.prop("timezone", TimeZone.getDefault().getID());

    out.endProps();
  }

  /**
   * Both boot values are captured when the class is initialized, so they mark the first use of
   * this spy.
   */
  private static BAbsTime bootTime = Clock.time();
  private static long bootTicks = Clock.ticks();
}
