/*
 * A background job whose run step hands itself to Station.saveSync to save the station, and which
 * shows the standard save icon.
 */
package com.tridium.sys.station;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job which saves the station.
 */
public class BStationSaveJob extends BSimpleJob
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationSaveJob.class);

  /**
   * Any exception from the save propagates out of run.
   */
  public void run(Context cx) throws Exception { Station.saveSync(this); }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("save.png");

}
