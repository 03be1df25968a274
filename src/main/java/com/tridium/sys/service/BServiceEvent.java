/*
 * Struct that records a service being added or removed, holding one of the two id constants and
 * the service involved.
 */
package com.tridium.sys.service;

import javax.baja.sys.BIService;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BServiceEvent
  extends BStruct
{
  public static final int SERVICE_ADDED   = 0;
  public static final int SERVICE_REMOVED = 1;
  
  public BServiceEvent(int id, BIService service)  
  {
    this.id = id;
    this.service = service;
  }
  
  /**
   * Leaves id at 0 and the service null.
   */
  public BServiceEvent()  
  {
  }
  
  public int getId() { return id; }
  
  public BIService getService() { return service; }
  
  public Type getServiceType() { return service.getType(); }
  
  public String toString(Context cx)
  {
    // id indexes ID_STRINGS, so it must be SERVICE_ADDED or SERVICE_REMOVED; for example, 1 gives
    // "serviceRemoved". A non-null service is needed to read its type.
    return ID_STRINGS[id] + " " + getServiceType() + " \"" + service + "\"";
  }
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServiceEvent.class);  
  
  private int id;
  private BIService service;
  private static String[] ID_STRINGS = { "serviceAdded", "serviceRemoved" };
}
