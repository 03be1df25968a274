/*
 * Contract for a Px view that can tell whether it changed since a given time, reload itself, and
 * report whether a load is in progress.
 */
package com.tridium.agent;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BILoadablePxView
{
  public static final Type TYPE = Sys.loadType(BILoadablePxView.class);

  public boolean isPxViewModified(BAbsTime since);

  public void reloadPxView();

  public boolean isPxViewLoading();
}
