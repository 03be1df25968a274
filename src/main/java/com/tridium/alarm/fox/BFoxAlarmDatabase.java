package com.tridium.alarm.fox;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BIFoxProxySpace;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmDbConfig;
import javax.baja.bql.Queryable;
import javax.baja.bql.RemoteQueryable;
import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxAlarmDatabase is a proxy for a remote alarm database,
 * reached through the "alarmdb" channel of a fox session.
 */
public class BFoxAlarmDatabase extends BAlarmDatabase
    implements BIFoxProxySpace, Queryable, RemoteQueryable
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BFoxAlarmDatabase()
  {
  }

  public BFoxAlarmDatabase(BFoxSession session)
  {
    // Setting the session here means getFoxSession never has to fall back to the nav parent.
    this.session = session;
  }

////////////////////////////////////////////////////////////////
// BAlarmDatabase
////////////////////////////////////////////////////////////////

  @Override
  public AlarmDbConnection getDbConnection(Context cx)
  {
    // Each call builds a new connection, and each connection looks up and caches the channel on
    // its own.
    return new FoxAlarmDbConnection(this, cx);
  }

  /**
   * Config changes have no effect on this proxy.
   */
  @Override
  public void updateConfig(BAlarmDbConfig config, Property p)
  {
    // do nothing
  }

////////////////////////////////////////////////////////////////
// Channel
////////////////////////////////////////////////////////////////

  public BAlarmDbChannel getChannel()
  {
    BAlarmDbChannel channel = null;
    try
    {
      // If the connection has no "alarmdb" channel yet, this lookup throws and the catch below
      // registers one.
      channel = (BAlarmDbChannel) getSession().getConnection().getChannels().get("alarmdb", BAlarmDbChannel.TYPE);
    }
    catch (Exception e)
    {
      // Registers a fresh channel prototype under "alarmdb" and then retries the lookup; if the
      // retry throws too, that exception leaves this method.
      BFoxChannelRegistry.getPrototype().add("alarmdb", new BAlarmDbChannel());
      channel = (BAlarmDbChannel) getSession().getConnection().getChannels().get("alarmdb", BAlarmDbChannel.TYPE);
    }
    return channel;
  }

////////////////////////////////////////////////////////////////
// BIFoxProxySpace
////////////////////////////////////////////////////////////////

  @Override
  public BFoxSession getSession()
  {
    return getFoxSession();
  }

  public BFoxSession getFoxSession()
  {
    if (session == null)
    {
      // The nav parent must be a BFoxSession or the cast throws; if there is no parent, session
      // stays null and the lookup is tried again on the next call.
      session = (BFoxSession) getNavParent();
    }
    return session;
  }

  public BOrd getNavOrd()
  {
    // The ord is built once and then reused; while no session is known, null is returned and the
    // build is retried on a later call.
    if ((ord == null) && (getFoxSession() != null))
    {
      // A session nav ord of "s" gives "s|alarm:", so alarm space ords resolve under the session.
      ord = BOrd.make(getFoxSession().getNavOrd() + "|alarm:");
    }
    return ord;
  }

  public void init(BFoxSession foxSession)
    throws Exception
  {
    session = foxSession;
    // Fetches permissions up front so that getPermissions can skip the channel; any failure here
    // is thrown to the caller of init.
    permissions = getChannel().getPermissions();
  }

  public void cleanup(BFoxSession foxSession)
    throws Exception
  {
    // do nothing
  }

////////////////////////////////////////////////////////////////
// Queryable
////////////////////////////////////////////////////////////////

  public BObject bqlQuery(BOrd ord)
  {
    try
    {
      // The channel resolves the ord against the remote database.
      return getChannel().resolve(ord);
    }
    catch (Exception e)
    {
      // AlarmException passes through unchanged, and any other failure is wrapped, so callers only
      // have to handle one exception type.
      if ( e instanceof AlarmException )
        throw (AlarmException) e;
      throw new AlarmException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Security
////////////////////////////////////////////////////////////////

  @Override
  public BPermissions getPermissions(Context cx)
  {
    // Null means not fetched yet; a failed fetch leaves it null, so the next call tries the
    // channel again.
    if (permissions == null)
    {
      try
      {
        permissions = getChannel().getPermissions();
      }
      catch (Exception e)
      {
        // cannot throw any exceptions
        e.printStackTrace();
        // Failures are not cached: this call reports no permissions, and a later call may still
        // succeed.
        return BPermissions.none;
      }
    }
    return permissions;
  }

////////////////////////////////////////////////////////////////
// Categories
////////////////////////////////////////////////////////////////

  @Override
  public BCategoryMask getAppliedCategoryMask()
  {
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }

  @Override
  public BCategoryMask getCategoryMask()
  {
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxAlarmDatabase.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BFoxSession session;
  /**
   * Filled by init or by the first successful getPermissions call.
   */
  private BPermissions permissions = null;
  /**
   * Package-private cache for getNavOrd.
   */
  BOrd ord;


}
