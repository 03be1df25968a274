/*
 * Declares the host-specific operations a platform implementation supplies: initialization,
 * polling, CPU and memory figures, fault checks, resource and summary reporting, station and
 * daemon lifecycle hooks, and station auto-save settings.
 */
package com.tridium.sys;

import com.tridium.sys.resource.ResourceReport;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Business interface to implement the platform specific implementation.
 */
public interface BIPlatform
  extends BInterface
{

  void initPlatform()
    throws Exception;

  void poll();

  int getCpuUsage();

  int getMemoryUsage();

  int getTotalMemory();

  String checkForStationFault();

  void queryResources(ResourceReport rr);

  void reportSummaryFields(String[] keys, String[] values);

  void stationStarted();

  void resetLocalDaemonSession();

  void startEngineWatchdog();

  boolean isStationAutoSaveEnabled();

  /**
   * The null platform returns 3,600,000 here.
   */
  long getStationAutoSaveFrequency();

  int getStationSaveBackupCount();

  public static final Type TYPE = Sys.loadType(BIPlatform.class);
}
