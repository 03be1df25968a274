package com.tridium.alarm.db;

import javax.baja.naming.BISession;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The interface for alarm record resolution with the alarm partition.
 */
public interface BIAlarmResolver
  extends BInterface
{     

   ///////////////////////////////////////////////////////////////
   // Methods
   ///////////////////////////////////////////////////////////////

  public OrdTarget resolve(BISession session, OrdTarget base, AlarmQuery query) ;

////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIAlarmResolver.class);
 
}
