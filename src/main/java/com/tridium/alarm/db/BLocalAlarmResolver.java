/*
 * Resolves alarm ords against the local station's alarm service. A query with no parameters
 * resolves to the alarm database itself, and a query carrying a uuid parameter resolves to the
 * single alarm record with that id. A single shared instance is exposed, since the constructor is
 * private.
 */
package com.tridium.alarm.db;

import javax.baja.agent.BIAgent;
import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * BLocalAlarmResolver is used to resolve ords and perform queries on the local alarm
 * database.  This can then be used by the standard 
 * BQL query engine to perform filtering, sorting, etc.
 */
public final class BLocalAlarmResolver 
  extends BSingleton 
  implements BIAlarmResolver, BIAgent
{  
  private BLocalAlarmResolver()
  {
  }   

  ///////////////////////////////////////////////////////////////
  // BIResolver
  ///////////////////////////////////////////////////////////////

  public OrdTarget resolve(BISession session, OrdTarget base, AlarmQuery query) 
  {
    // The service lookup sits outside the try, so its failures are not rewrapped as alarm database
    // errors.
    BOrd serviceOrd = BOrd.make("service:alarm:AlarmService");
    BAlarmService alarmService = (BAlarmService)serviceOrd.resolve(base.get()).get();
    try
    {
     if (query.isDbQuery())
        return new OrdTarget(base, alarmService.getAlarmDb());
      else
      {
        String uuid = query.getQueryParameter("uuid", null);
        // For example, the body foo=bar has a parameter but no uuid, so this throws Invalid alarm
        // query: alarm:foo=bar.
        if (uuid == null)
          throw new UnresolvedException("Invalid alarm query: " + query);
        
        // The connection is opened only for this lookup and is closed when the block exits,
        // whether it returns or throws.
        try (AlarmDbConnection conn = alarmService.getAlarmDb().getDbConnection(null))
        {
           BAlarmRecord rec = conn.getRecord(BUuid.make(uuid));
           if (rec == null)
            throw new UnresolvedException(uuid);
          return new OrdTarget(base, rec);
        }
      }
    }
    catch (UnresolvedException ue)
    {
      // Rethrown unchanged so the specific message is not swallowed by the generic wrap below.
      throw ue;
    }
    catch (Exception e)
    {
      throw new UnresolvedException("Cannot access alarm database.", e);
    }
  }

  ///////////////////////////////////////////////////////////////
  // Singleton
  ///////////////////////////////////////////////////////////////

  public static final BLocalAlarmResolver INSTANCE = new BLocalAlarmResolver();


  ///////////////////////////////////////////////////////////////
  // Class
  ///////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalAlarmResolver.class);
}
