/*
 * Supplies a BIPlatform that does nothing. Its lifecycle, polling, daemon and reporting hooks are
 * empty, and CPU and memory figures are zero. No station fault is ever reported, and station
 * auto-save stays enabled with fixed defaults.
 */
package com.tridium.sys;

import com.tridium.sys.resource.ResourceReport;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Dummy default implementation for the nre.
 */
public class BNullPlatform
  extends BObject
  implements BIPlatform
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullPlatform.class);

  @Override
  public void poll()
  {
  }

  @Override
  public int getCpuUsage()
  {
    // Zero is returned because nothing is measured; callers cannot tell it apart from a measured
    // idle value.
    return 0;
  }

  @Override
  public int getTotalMemory()
  {
    return 0;
  }

  @Override
  public int getMemoryUsage()
  {
    return 0;
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  @Override
  public void initPlatform()
  {
  }

  @Override
  public void stationStarted()
  {
  }

  @Override
  public boolean isStationAutoSaveEnabled()
  {
    // Auto-save remains on even with no real platform, so stations still save on the fixed
    // schedule below.
    return true;
  }

  @Override
  public long getStationAutoSaveFrequency()
  {
    // Read as milliseconds, 3,600,000 is 60 × 60 × 1000, which is one hour.
    return 3_600_000;
  }

  @Override
  public int getStationSaveBackupCount()
  {
    // A fixed backup count of three is reported for station saves.
    return 3;
  }

  @Override
  public void resetLocalDaemonSession()
  {
  }

  @Override
  public void startEngineWatchdog()
  {
  }

////////////////////////////////////////////////////////////////
// Health
////////////////////////////////////////////////////////////////

  /**
   * A null platform never has any faults.
   */
  @Override
  public String checkForStationFault()
  {
    return null;
  }

  /**
   * Add no platform specific resource data.
   */
  @Override
  public void queryResources(ResourceReport rr)
  {
  }

  /**
   * Add no platform specific summary fields.
   */
  @Override
  public void reportSummaryFields(String[] keys, String[] values)
  {
  }
}
