/*
 * Resolves an alarm query on a fox session into either a remote alarm database proxy or a single
 * alarm record. A database query yields a new BFoxAlarmDatabase for the session. Otherwise the
 * "uuid" parameter is looked up through a connection from such a proxy, and the matching record
 * becomes the target. Any other query, or a uuid with no record, ends in UnresolvedException.
 */
package com.tridium.alarm.fox;

import com.tridium.alarm.db.AlarmQuery;
import com.tridium.alarm.db.BIAlarmResolver;
import com.tridium.fox.sys.BFoxSession;

import java.io.IOException;

import javax.baja.agent.BIAgent;
import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BISession;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BFoxAlarmResolver
  extends BSingleton implements BIAlarmResolver, BIAgent
{

////////////////////////////////////////////////////////////////
// BIAlarmResolver
////////////////////////////////////////////////////////////////

  @Override
  public OrdTarget resolve(BISession session, OrdTarget base, AlarmQuery query)
  {
    // The session must be a BFoxSession or this cast throws.
    BFoxSession foxSession = (BFoxSession) session;

    if (query.isDbQuery())
    {
      return new OrdTarget(base, new BFoxAlarmDatabase(foxSession));
    }

    String uuid = query.getQueryParameter("uuid", null);
    if (uuid != null)
    {
      BFoxAlarmDatabase foxAlarmDb = new BFoxAlarmDatabase(foxSession);
      try
      {
        // try-with-resources closes the connection; FoxAlarmDbConnection.close does nothing, so no
        // channel is released.
        try (AlarmDbConnection conn = foxAlarmDb.getDbConnection(null))
        {
          BAlarmRecord rec = conn.getRecord(BUuid.make(uuid));
          // A uuid with no record fails resolution and names that uuid in the message.
          if (rec == null)
            throw new UnresolvedException(uuid);
          return new OrdTarget(base, rec);
        }
      }
      catch (IOException ioe)
      {
        // Only IOException is wrapped here; an AlarmException thrown by getRecord is unchecked and
        // leaves unchanged.
        throw new UnresolvedException("Error retreiving alarm record.", ioe);
      }
    }

    // Reached when the query is not a database query and has no uuid parameter.
    throw new UnresolvedException("Invalid alarm query: " + query);
  }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final BFoxAlarmResolver INSTANCE = new BFoxAlarmResolver();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxAlarmResolver.class);

}
