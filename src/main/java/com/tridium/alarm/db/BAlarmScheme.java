package com.tridium.alarm.db;

import javax.baja.agent.AgentFilter;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmScheme is the "alarm:" ord scheme: the query goes to the alarm
 * resolver agent of the base's session (the local alarm database, or a
 * remote one through a fox session).
 */
public final class BAlarmScheme
  extends BOrdScheme
{
  /**
   * Private so that INSTANCE is the only instance of the scheme.
   */
  private BAlarmScheme()
  {
    super("alarm");
  }

  public OrdQuery parse(String queryBody)
  {
    return new AlarmQuery(queryBody);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    // The base must be in a session; its alarm resolver does the work, locally or over fox.
    BISession session = BOrd.toSession(base.get());
    // The message is the base's text, and "" + keeps it a string even if the base object is null.
    if (session == null) throw new InvalidOrdBaseException("" + base.get());
    // The default BIAlarmResolver agent on the session's type resolves the query.
    BIAlarmResolver resolver = (BIAlarmResolver)session.asObject().getAgents()
      .filter(AgentFilter.is(BIAlarmResolver.TYPE)).getDefault().getInstance();
    // The cast holds for queries made by parse, which always builds an AlarmQuery.
    return resolver.resolve(session, base, (AlarmQuery)query);
  }

  public static final BAlarmScheme INSTANCE = new BAlarmScheme();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmScheme.class);
}
